/*
 * Runs a script in the WebView and calls salir unless the script answers "true", with a 600 ms
 * fallback that calls it anyway if no answer arrives.
 */
package mx.com.belvera.app

import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.util.concurrent.atomic.AtomicBoolean

fun ComponentActivity.regresarWebSinBloqueo(web: WebView, script: String, salir: () -> Unit) {
    // Only the first of the timer, the callback or the exception gets to decide.
    val salida = AtomicBoolean(false)
    web.postDelayed({
        if (salida.compareAndSet(false, true) && !isFinishing && !isDestroyed) salir()
    }, 600)
    try {
        web.evaluateJavascript(script) { respuesta ->
            if (salida.compareAndSet(false, true) && respuesta != "true" && !isFinishing && !isDestroyed) salir()
        }
    } catch (_: Exception) {
        if (salida.compareAndSet(false, true) && !isFinishing && !isDestroyed) salir()
    }
}
