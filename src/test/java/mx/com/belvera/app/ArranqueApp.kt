package mx.com.belvera.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): launches MainActivity under Robolectric, then after each step prints the
 * texts on screen and writes target/pantalla-N.png. Steps in -Dpasos, separated by ';':
 * `type:<hint>=<text>`, `tap:<text>`, `pick:<spinner item>`, `back`. Not part of the normal test run (pom excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class ArranqueApp {
    @Test
    fun arrancar() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mostrar(a, 0, "inicio")
        System.getProperty("pasos").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEachIndexed { i, paso ->
            val arg = paso.substringAfter(':', "")
            when (paso.substringBefore(':')) {
                "type" -> Pantalla.escribir(a, arg.substringBefore('='), arg.substringAfter('='))
                "tap" -> Pantalla.tocar(a, arg)
                "pick" -> Pantalla.elegir(a, arg)
                "back" -> Pantalla.dialogo()?.onBackPressed() ?: a.onBackPressedDispatcher.onBackPressed()
                else -> error("Paso desconocido: $paso")
            }
            mostrar(a, i + 1, paso)
        }
    }

    /** Waits until the screen has not changed for 2 s (at most 30 s), then prints it and draws it to a PNG. */
    private fun mostrar(a: Activity, n: Int, paso: String) {
        var antes = emptyList<String>(); var quieto = 0
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            val t = Pantalla.textos(a)
            quieto = if (t == antes) quieto + 1 else 0
            antes = t
            if (quieto >= 20) break
            Thread.sleep(100)
        }
        println("== $n: $paso")
        shadowOf(a).peekNextStartedActivity()?.let { println("(abrió ${it.component?.className})") }
        antes.forEach { println("  $it") }
        val v = Pantalla.raiz(a)
        val png = File("target/pantalla-$n.png")
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("  -> $png")
    }
}
