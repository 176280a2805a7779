package mx.com.belvera.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives the screen as a user does (texts on screen, type by hint, tap by text); used by the tests and ArranqueApp. */
object Pantalla {
    /** The window on top: the latest dialog still showing, else the activity. */
    fun raiz(a: Activity): View = dialogo()?.window?.decorView ?: a.window.decorView
    fun dialogo() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun vistas(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    fun textos(a: Activity): List<String> = vistas(raiz(a)).filter { it.isShown }.mapNotNull {
        when (it) {
            is EditText -> "[${it.hint}] ${it.text}"
            is TextView -> it.text.toString().takeIf(String::isNotBlank)
            else -> null
        }
    } + listOfNotNull(ShadowToast.getTextOfLatestToast()?.let { "(aviso) $it" })

    fun esperar(a: Activity, texto: String): List<String> {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            textos(a).let { t -> if (t.any { texto in it }) return t }
            Thread.sleep(50)
        }
        throw AssertionError("'$texto' no apareció en: ${textos(a)}")
    }

    fun escribir(a: Activity, hint: String, texto: String) =
        vistas(raiz(a)).filterIsInstance<EditText>().first { it.hint == hint }.setText(texto)

    /** Enters the demo community as its owner, Mariana López, from the connection screen, up to the home menu. */
    fun entrarDemo(a: Activity) {
        tocar(a, "Probar la comunidad demo")
        esperar(a, "Entrar")
        escribir(a, "Nombre o nombre fiscal", "Mariana López")
        escribir(a, "Clave de acceso", "1234")
        tocar(a, "Entrar")
        esperar(a, "Hola, Mariana López")
    }

    fun tocar(a: Activity, texto: String) {
        var v: View? = vistas(raiz(a)).first { it.isShown && ((it as? TextView)?.text?.toString() == texto || it.contentDescription == texto) }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun elegir(a: Activity, item: String) {
        val s = vistas(raiz(a)).filterIsInstance<AdapterView<*>>().first { s -> (0 until s.count).any { s.getItemAtPosition(it).toString() == item } }
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it).toString() == item })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
