/*
 * Shows a full-screen dialog where the user frames a photo by pinching to zoom and dragging, then
 * renders the framed result to a fixed-size bitmap. mostrar builds the layout and wires its
 * buttons to the Encuadre view, which holds zoom and offset as shared state. onTouchEvent and the
 * scale listener change that state, and onDraw and exportar both read it through rect. The export
 * uses the same aspect ratio as the on-screen frame, so the saved image matches what the user saw.
 */
package mx.com.belvera.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import android.content.Context

/** Diálogo para encuadrar la foto del miembro o del vehículo antes de usarla. */
internal class AjusteFotoMiembro(
    private val activity: ComponentActivity,
    private val original: Bitmap,
    private val vehiculo: Boolean = false,
    private val aceptar: (Bitmap) -> Unit
) {
    fun mostrar() {
        with(Ui) {
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val root = col(activity).apply { setPadding(20, 16, 20, 16); setBackgroundColor(bg) }
            root.item(text(activity, if (vehiculo) "Ajustar foto del vehículo" else "Ajustar fotografía", 23f, dark, true), 0)
            root.item(text(activity, "Sólo se guarda al pulsar Usar foto.", 16f))
            // Frame width is the screen width minus 48dp, capped at 300dp and never below 100px.
            val max = (activity.resources.displayMetrics.widthPixels - dp(activity, 48)).coerceAtMost(dp(activity, 300)).coerceAtLeast(100)
            val encuadre = Encuadre(activity, original)
            // Vehicle frames are 8:5 (300 wide gives 187 high) and member frames are 5:6 (300
            // gives 360), matching the 800x500 and 400x480 export sizes below.
            root.addView(encuadre, LinearLayout.LayoutParams(max, if (vehiculo) (max * 5 / 8) else (max * 6 / 5)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(activity, 12) })
            val acciones = row(activity)
            acciones.addView(button(activity, "Centrar", true) { encuadre.centrar() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The bitmap is replaced by a new one rotated 90°, then the frame is reset because the
            // old zoom and offset no longer fit the new shape.
            acciones.addView(button(activity, "Girar", true) { encuadre.foto = Bitmap.createBitmap(encuadre.foto, 0, 0, encuadre.foto.width, encuadre.foto.height, Matrix().apply { postRotate(90f) }, true); encuadre.centrar() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            root.item(acciones)
            root.item(
                button(activity, "Usar foto") {
                    // aceptar only ever receives the exported copy, and it is called before the
                    // dialog closes.
                    aceptar(encuadre.exportar(if (vehiculo) 800 else 400, if (vehiculo) 500 else 480))
                    dialog.dismiss()
                }
            )
            root.item(button(activity, "Volver", true) { dialog.dismiss() })
            val scroll = ScrollView(activity)
            scroll.addView(root)
            dialog.setContentView(scroll)
            dialog.show()
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Offsets are in view pixels measured from the centre, and zoom 1 fits the whole photo inside
     * the frame.
     */
    private class Encuadre(c: Context, var foto: Bitmap) : View(c) {
        var zoom = 1f
        var desplazamientoX = 0f
        var desplazamientoY = 0f
        private val pintura = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private var dedo = MotionEvent.INVALID_POINTER_ID
        private var antesX = 0f
        private var antesY = 0f
        private val escala = ScaleGestureDetector(c, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Zoom is kept between 1 and 6. The offset is rescaled around the pinch focus so
                // the point under the fingers stays put, e.g. going from zoom 1 to 2 with the
                // focus 50px right of centre and offset 0 gives an offset of 50 - 50·2 = -50.
                val nuevo = (zoom * detector.scaleFactor).coerceIn(1f, 6f)
                val delta = nuevo / zoom
                val cx = detector.focusX - width / 2f
                val cy = detector.focusY - height / 2f
                desplazamientoX = cx - (cx - desplazamientoX) * delta
                desplazamientoY = cy - (cy - desplazamientoY) * delta
                zoom = nuevo
                invalidate()
                return true
            }
        })

        init { contentDescription = "Fotografía: amplía con dos dedos y arrastra para centrar" }

        /**
         * Scales the offset by w/width so the same framing holds at any output size, e.g. a 30px
         * offset in a 300px-wide view becomes 40px in a 400px export; coerceAtLeast(1) avoids
         * dividing by zero before layout.
         */
        private fun rect(w: Float, h: Float): RectF {
            val base = minOf(w / foto.width, h / foto.height) * zoom
            val dw = foto.width * base
            val dh = foto.height * base
            return RectF((w - dw) / 2 + desplazamientoX * w / width.coerceAtLeast(1), (h - dh) / 2 + desplazamientoY * h / height.coerceAtLeast(1), (w + dw) / 2 + desplazamientoX * w / width.coerceAtLeast(1), (h + dh) / 2 + desplazamientoY * h / height.coerceAtLeast(1))
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(foto, null, rect(width.toFloat(), height.toFloat()), pintura)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            escala.onTouchEvent(e)
            when (e.actionMasked) {
                // Stops the surrounding ScrollView from taking the drag as a scroll.
                MotionEvent.ACTION_DOWN -> { dedo = e.getPointerId(0); antesX = e.x; antesY = e.y; parent?.requestDisallowInterceptTouchEvent(true) }
                // Panning only happens with one finger and no pinch in progress.
                MotionEvent.ACTION_MOVE -> if (!escala.isInProgress && e.pointerCount == 1) {
                    // After a finger is added or lifted, dedo is invalid, so the first move only
                    // records the position instead of jumping.
                    if (dedo != MotionEvent.INVALID_POINTER_ID) {
                        desplazamientoX += e.x - antesX
                        desplazamientoY += e.y - antesY
                        invalidate()
                    }
                    dedo = e.getPointerId(0); antesX = e.x; antesY = e.y
                }
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> dedo = MotionEvent.INVALID_POINTER_ID
                MotionEvent.ACTION_UP -> { dedo = MotionEvent.INVALID_POINTER_ID; parent?.requestDisallowInterceptTouchEvent(false); performClick() }
                MotionEvent.ACTION_CANCEL -> { dedo = MotionEvent.INVALID_POINTER_ID; parent?.requestDisallowInterceptTouchEvent(false) }
            }
            return true
        }

        /**
         * Always reports the click as handled.
         */
        override fun performClick(): Boolean { super.performClick(); return true }

        fun centrar() { desplazamientoX = 0f; desplazamientoY = 0f; zoom = 1f; invalidate() }
        fun exportar(ancho: Int = 400, alto: Int = 480): Bitmap {
            val salida = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(salida)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(foto, null, rect(ancho.toFloat(), alto.toFloat()), pintura)
            return salida
        }
    }
}
