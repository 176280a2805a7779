/*
 * Adds a draggable floating "✦" button to each resumed ComponentActivity and opens a topic dialog
 * when the button is tapped. instalar registers lifecycle callbacks so that mostrar runs on every
 * resume. mostrar removes any earlier button found by tag, adds a new one, restores its position
 * from SharedPreferences, and keeps it clamped with lim after every layout change. No button
 * appears while abrir is null or on AccesoSuspendidoActivity. Ending a drag saves the position,
 * and a short touch counts as a click that calls elegir.
 */
package mx.com.belvera.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.abs

object EstrellaDocumentos {
    private const val TAG = "belvera_estrella_documentos"
    /**
     * While this is null, mostrar adds no button and elegir's choice goes nowhere.
     */
    var abrir: ((ComponentActivity, String) -> Unit)? = null
    fun instalar(app: Application) { app.registerActivityLifecycleCallbacks(object:Application.ActivityLifecycleCallbacks{override fun onActivityCreated(a:Activity,s:Bundle?){};override fun onActivityStarted(a:Activity){};override fun onActivityResumed(a:Activity){mostrar(a)};override fun onActivityPaused(a:Activity){};override fun onActivityStopped(a:Activity){};override fun onActivitySaveInstanceState(a:Activity,o:Bundle){};override fun onActivityDestroyed(a:Activity){}})}
    fun mostrar(activity: Activity) {
        if (activity !is ComponentActivity) return
        val decor = activity.window.decorView as? ViewGroup ?: return
        // Removing the tagged view first keeps repeated resumes from stacking buttons on the same
        // decor view.
        decor.findViewWithTag<View>(TAG)?.let(decor::removeView)
        if (abrir == null || activity is AccesoSuspendidoActivity) return
        // s is the button's side length in pixels.
        val prefs=activity.getSharedPreferences("estrella_posicion", Context.MODE_PRIVATE); val s=Ui.dp(activity,52)
        // The builder's empty click lambda is replaced here, and the touch listener reaches elegir
        // through performClick.
        val b=Ui.button(activity,"✦"){}.apply { tag=TAG; textSize=24f; contentDescription="IA del coto. Arrastra para mover."; setTextColor(android.graphics.Color.WHITE); setOnClickListener { elegir(activity) } }
        decor.addView(b, FrameLayout.LayoutParams(s,s,Gravity.TOP or Gravity.LEFT))
        // Keeps the button inside the visible area, clear of system bars, cutouts and the keyboard.
        fun lim() { val i=ViewCompat.getRootWindowInsets(decor)?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()); val teclado=ViewCompat.getRootWindowInsets(decor)?.getInsets(WindowInsetsCompat.Type.ime())?.bottom?:0; val minX=(i?.left?:0)+Ui.dp(activity,8); val minY=(i?.top?:0)+Ui.dp(activity,8); val maxX=(decor.width-s-(i?.right?:0)-Ui.dp(activity,8)).coerceAtLeast(minX); val emergencia=activity is EmergenciaActivity; val maxY=(decor.height-s-maxOf(i?.bottom?:0,teclado)-Ui.dp(activity,if(emergencia)100 else 12)).coerceAtLeast(minY); b.x=b.x.coerceIn(minX.toFloat(),maxX.toFloat()); b.y=b.y.coerceIn(minY.toFloat(),maxY.toFloat()) }
        // The position is stored as a fraction of the travel range. For example, x .95 on a 1080
        // px decor with s of 156 px gives 0.95*924 ≈ 878 px. post runs after layout, so the sizes
        // are real.
        b.post { b.x=prefs.getFloat("x",.95f) * (decor.width-s); b.y=prefs.getFloat("y",.65f) * (decor.height-s); lim() }
        // This re-clamps after any decor layout change, such as rotation or the keyboard
        // appearing.
        val listener=View.OnLayoutChangeListener{_,_,_,_,_,_,_,_,_->if(b.isAttachedToWindow) lim()}
        decor.addOnLayoutChangeListener(listener)
        // The layout listener is unhooked on detach, so a removed button stops reacting to decor
        // layouts.
        b.addOnAttachStateChangeListener(object:View.OnAttachStateChangeListener{override fun onViewAttachedToWindow(v:View){};override fun onViewDetachedFromWindow(v:View){decor.removeOnLayoutChangeListener(listener)}})
        // These hold the gesture's starting raw point and button origin, and are reset on each
        // ACTION_DOWN.
        var sx=0f; var sy=0f; var ox=0f; var oy=0f; var movido=false
        b.setOnTouchListener { _,e -> when(e.actionMasked){
            MotionEvent.ACTION_DOWN -> { sx=e.rawX; sy=e.rawY; ox=b.x; oy=b.y; movido=false }
            // A summed movement above 8 dp turns the touch into a drag, and the flag stays set
            // until the next DOWN.
            MotionEvent.ACTION_MOVE -> { if (abs(e.rawX-sx)+abs(e.rawY-sy) > Ui.dp(activity,8)) movido=true; if(movido){ b.x=ox+e.rawX-sx; b.y=oy+e.rawY-sy; lim() } }
            // coerceAtLeast(1) avoids dividing by zero when the decor is no larger than the
            // button.
            MotionEvent.ACTION_UP -> if(movido) prefs.edit().putFloat("x",b.x/(decor.width-s).coerceAtLeast(1)).putFloat("y",b.y/(decor.height-s).coerceAtLeast(1)).apply() else b.performClick()
            // Unhandled actions return false so they are not consumed.
            MotionEvent.ACTION_CANCEL -> Unit; else -> return@setOnTouchListener false }; true }
    }
    fun elegir(activity: ComponentActivity) {
        // The option index maps to the topic key passed to abrir, with index 2 going to MANUAL.
        DialogoTarjetas(activity).setTitle("Preguntar a la IA del coto")
            .opcionesTarjetas(arrayOf("Reglamento","Acuerdos de asamblea","Cómo usar BelveRa")){_,w->abrir?.invoke(activity, when(w){0->"REGLAMENTO"; 1->"ASAMBLEA"; else->"MANUAL"})}
            .show()
    }
}
