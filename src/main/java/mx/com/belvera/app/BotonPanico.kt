/*
 * Draws a circular SOS button that calls activar after a continuous single-finger hold lasting
 * segundos, with a ring and a countdown showing progress. PulsacionPanico keeps the timing:
 * ACTION_DOWN calls iniciar, then a tick every 16 ms on the main thread reads avance and asks
 * completar, and cancelar resets it. A second finger, a drag outside the bounds, lifting the
 * finger, cancel, loss of focus or detaching all abort the hold.
 */
package mx.com.belvera.app

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.min

/** Botón de pánico que se activa tras mantenerlo presionado `segundos` segundos; un anillo muestra el avance. */
class BotonPanico(
  c: Context,
  val segundos: Int = TiempoPanico.segundos(c),
  private val activar: () -> Unit,
) : View(c) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val handler = Handler(Looper.getMainLooper())
  private val pulso = PulsacionPanico(segundos)
  /**
   * Setting enviando also resets the hold and redraws, and while it is true every touch is ignored
   * until it is set back to false.
   */
  private var avance = 0f; private var pulsando = false; var enviando = false
    set(v) { field = v; cancelar(); invalidate() }
  val presionActiva get() = pulsando

  /**
   * Stops rescheduling once the hold has ended or the view is detached or hidden, so a hidden
   * button can't complete.
   */
  private val tick = object : Runnable { override fun run() {
    if (!pulsando || !isAttachedToWindow || !isShown) return
    avance = pulso.avance(SystemClock.uptimeMillis())
    invalidate()
    // enviando is set before activar runs, which blocks further touches and switches the label to
    // the sending text.
    if (pulso.completar(SystemClock.uptimeMillis())) { pulsando = false; enviando = true; activar() }
    else handler.postDelayed(this, 16)
  } }

  init {
    isHapticFeedbackEnabled = false; isSoundEffectsEnabled = false; isClickable = true; isFocusable = true
    contentDescription = "Botón de pánico. Mantén presionado $segundos segundos para solicitar ayuda a tu comunidad."
  }
  private fun cancelar() {
    pulso.cancelar(); pulsando = false; avance = 0f
    // Releases the parent intercept block taken on ACTION_DOWN so the parent can scroll again.
    handler.removeCallbacks(tick); parent?.requestDisallowInterceptTouchEvent(false)
  }
  override fun onTouchEvent(e: MotionEvent): Boolean {
    // Events are consumed even while disabled or sending, so they never reach the hold logic or
    // fall through to the parent.
    if (!isEnabled || enviando) return true
    when (e.actionMasked) {
      // Only a single-pointer down starts a hold, and the parent is told not to intercept so a
      // scroll container cannot take the gesture away.
      MotionEvent.ACTION_DOWN -> if (e.pointerCount == 1) {
        pulso.iniciar(SystemClock.uptimeMillis()); pulsando = true; parent?.requestDisallowInterceptTouchEvent(true); handler.post(tick)
      }
      MotionEvent.ACTION_POINTER_DOWN -> { cancelar(); invalidate() }
      // Any coordinate outside the view, such as x of -1 or beyond width, aborts the hold.
      MotionEvent.ACTION_MOVE -> if (e.pointerCount != 1 || e.x !in 0f..width.toFloat() || e.y !in 0f..height.toFloat()) { cancelar(); invalidate() }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { cancelar(); invalidate() }
    }
    return true
  }
  /**
   * An accessibility click only announces the instruction and never activates; activation always
   * needs the timed hold.
   */
  override fun performClick(): Boolean { super.performClick(); announceForAccessibility("Mantén presionado $segundos segundos para activar."); return true }
  override fun onDetachedFromWindow() { cancelar(); super.onDetachedFromWindow() }
  override fun onWindowFocusChanged(f: Boolean) { if (!f) { cancelar(); invalidate() }; super.onWindowFocusChanged(f) }
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val cx = width / 2f; val cy = height / 2f; val r = min(width, height) * 0.43f
    paint.style = Paint.Style.FILL; paint.color = Color.rgb(255, 224, 224)
    canvas.drawCircle(cx, cy, r + Ui.dp(context, 9), paint)
    // The middle gradient stop shifts from deep red at avance 0 to orange at avance 1.
    val color = ArgbEvaluator().evaluate(avance, Color.rgb(188, 20, 40), Color.rgb(255, 106, 32)) as Int
    paint.shader = RadialGradient(cx - r / 3, cy - r / 3, r * 1.8f, intArrayOf(Color.rgb(255, 76, 88), color, Color.rgb(133, 0, 24)), null, Shader.TileMode.CLAMP)
    canvas.drawCircle(cx, cy, r, paint); paint.shader = null
    // The arc starts at the top (-90°) and grows clockwise, so avance 0.5 sweeps 180°.
    if (avance > 0f) { paint.style = Paint.Style.STROKE; paint.strokeWidth = Ui.dp(context, 7).toFloat(); paint.strokeCap = Paint.Cap.ROUND; paint.color = Color.rgb(255, 226, 90); canvas.drawArc(RectF(cx - r - 4, cy - r - 4, cx + r + 4, cy + r + 4), -90f, 360 * avance, false, paint) }
    paint.style = Paint.Style.FILL; paint.color = Color.WHITE; paint.typeface = Typeface.create("sans-serif-black", Typeface.BOLD); paint.textAlign = Paint.Align.CENTER; paint.textSize = Ui.dp(context, 35).toFloat()
    canvas.drawText(if (enviando) "…" else "SOS", cx, cy - Ui.dp(context, 5), paint)
    paint.textSize = Ui.dp(context, 13).toFloat(); paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // Remaining seconds are rounded up and never shown below 1: with segundos 5 and avance 0.3, 5
    // minus 1.5 is 3.5, which shows 4 segundos.
    val restante = if (enviando) "Enviando alerta" else if (avance > 0f) "${ceil(segundos - avance * segundos).toInt().coerceAtLeast(1)} segundos" else "MANTÉN $segundos SEGUNDOS"
    canvas.drawText(restante, cx, cy + Ui.dp(context, 25), paint)
  }
}
