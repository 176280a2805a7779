/*
 * Robolectric UI tests that log into the demo community, open screens from the home menu, and
 * check their texts, intents, toasts and page bridges. desdeElMenu taps a menu entry and drains
 * every start request MainActivity made. It then builds the target activity from the first request
 * that names a component. The language test switches the app to English and advances the main
 * looper until IdiomaCoto's delayed translation shows, then checks document and WebView
 * translation. The last test stores a connection and session in Vault and calls
 * ServiciosComunidadActivity's JavaScript interfaces by reflection, checking the script and
 * preferences they leave.
 */
package mx.com.belvera.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import java.time.Duration
import mx.com.belvera.app.Pantalla.elegir
import mx.com.belvera.app.Pantalla.esperar
import mx.com.belvera.app.Pantalla.escribir
import mx.com.belvera.app.Pantalla.tocar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Support, manual, services and language, opened from the home menu of the demo community; the hosts are the stubs'. */
@RunWith(RobolectricTestRunner::class)
class SoporteManualIdiomaTest {
    /**
     * Flattens a view tree depth-first, each view before its children, so buttons can be picked by
     * their position in layout order.
     */
    private fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    /** Logs into the demo community and taps the menu entry; gives the screen it starts. */
    private fun <T : Activity> desdeElMenu(entrada: String, clase: Class<T>, a: MainActivity = demo()): T {
        tocar(a, entrada)
        // The login's notifications permission request (no component) is passed over.
        val pedidos = generateSequence { shadowOf(a).nextStartedActivity }.toList()
        val intent = pedidos.first { it.component != null }
        assertEquals(clase.name, intent.component!!.className)
        // Robolectric only records start requests, so the screen is built here from the captured
        // intent, extras included.
        return Robolectric.buildActivity(clase, intent).setup().get()
    }

    private fun demo(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pantalla.entrarDemo(a)
        return a
    }

    @Test
    fun soporteMuestraLaListaYRechazaUnNumeroInvalido() {
        val a = desdeElMenu("Soporte", SoporteActivity::class.java)
        // The result is a collection of the screen's texts, checked below for entries from the
        // support list.
        val t = esperar(a, "3 contacto(s) disponibles") // stubs/soporte.json
        assertTrue(t.containsAll(listOf("Laura Méndez", "Cobranza y estados de cuenta")))
        val whatsapp = vistas(a.window.decorView).filterIsInstance<Button>().filter { it.text == "WhatsApp" }
        // The first contact's chat button must produce a view intent whose link carries the number
        // and a percent-encoded greeting with the contact's name, é as %C3%A9 and the comma as
        // %2C.
        whatsapp[0].performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://wa.me/523312345678?text=Hola%20Laura%20M%C3%A9ndez%2C%20solicito%20lo%20siguiente%3A", chat.dataString)
        // The third contact's phone can't form a chat link, so no activity starts and a toast
        // explains why.
        whatsapp[2].performClick() // "Ext. 104"
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("El contacto no tiene un teléfono válido.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun manualBuscaSinAcentosYAbreElAsistente() {
        val a = desdeElMenu("Manual de BelveRa", ManualCotoActivity::class.java)
        // Surrounding spaces, capitals and the missing accent in VEHICULOS must still match the
        // topic Vehículos.
        escribir(a, "Buscar un tema…", " VEHICULOS ")
        val t = esperar(a, "Vehículos")
        // Unrelated topics must be filtered out; the texts become the failure message.
        assertFalse(t.toString(), t.any { it.startsWith("Reservar áreas comunes") || it.startsWith("Soporte") })
        escribir(a, "Buscar un tema…", "piscina")
        // A word matching no topic shows the empty-result message.
        esperar(a, "No se encontraron temas. Prueba otra palabra.")
        tocar(a, "✦ Preguntar cómo usar BelveRa") // EstrellaDocumentos.abrir, set at login: the documents screen on MANUAL
        tocar(a, esperar(a, "Entendido").let { "Entendido" }) // the demo community has no documents service
        esperar(a, "Cómo usar BelveRa")
    }

    @Test
    fun inglesTraduceLaPantallaYLosDocumentos() {
        val app = RuntimeEnvironment.getApplication()
        val a = demo()
        tocar(a, "Idioma / Language")
        // The language is chosen from a picker and saved; the menu then re-renders with English
        // labels and the user's name.
        elegir(a, "English")
        tocar(a, "Guardar / Save")
        val menu = esperar(a, "Hello, Mariana López")
        assertTrue(menu.toString(), menu.containsAll(listOf("Support", "Log out")))
        // Both the interface language and the content language are stored as EN-US.
        assertEquals("EN-US" to "EN-US", IdiomaCoto.ui(app) to IdiomaCoto.contenido(app))
        val s = desdeElMenu("Support", SoporteActivity::class.java, a)
        // IdiomaCoto translates 250 ms after each layout: the clock is moved on until it has. Texts outside the
        // app's dictionary go to the translator (stubs/api_traduccion.py), figures kept aside.
        repeat(200) { if ("3 contact(s) available" !in Pantalla.textos(s)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(50) } }
        assertTrue(esperar(s, "3 contact(s) available").containsAll(listOf("Neighborhood Support", "We are here to help", "Back")))
        val html = "<html><body><h1>Estado de cuenta</h1><p>Saldo de la casa 12: \$1,250.00 &amp; recargos</p></body></html>"
        // Tags, the figure $1,250.00 and the &amp; entity pass through unchanged; only the words
        // are translated.
        assertEquals("<html><body><h1>Account statement</h1><p>Balance of the house 12: \$1,250.00 &amp; surcharges</p></body></html>",
            IdiomaCoto.documento(app, html, "EN-US"))
        // A language code the translator doesn't accept is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { IdiomaCoto.documento(app, html, "FR") }
        // A page shown in a WebView keeps the space between an inline tag and the next words.
        val web = WebView(s)
        IdiomaCoto.html(s, web, "<p><b>Saldo</b> de la casa</p>")
        // The WebView first gets a placeholder page starting with <p>Traduciendo; the loop waits
        // until the translated page replaces it.
        repeat(200) { if (shadowOf(web).lastLoadDataWithBaseURL.data.startsWith("<p>Traduciendo")) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("<p><b>Balance</b> of the house</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun elPuenteDeServiciosLlegaAServiciosPush() {
        val app = RuntimeEnvironment.getApplication()
        // The bridge's chat credentials come from this Vault: the test connection and a saved
        // session for user 1.
        val vault = Vault(app)
        val cfg = BaseDePrueba.conexion()
        vault.guardar(cfg)
        vault.guardarAcceso(cfg, Vault.Acceso("Mariana López", "1234", false, false, 1))
        val cotizacion = "0123456789abcdef0123456789abcdef"
        val control = Robolectric.buildActivity(ServiciosComunidadActivity::class.java, Intent().putExtra("cotizacion", cotizacion)).setup()
        val web = vistas(control.get().window.decorView).filterIsInstance<WebView>().single()
        val sw = shadowOf(web)
        // The quotation from the launch intent becomes a query parameter of the loaded page.
        assertEquals("https://portal-servicios.example/api/servicios/app/?modo=cliente&cotizacion=$cotizacion", sw.lastLoadedUrl)
        val puente = sw.getJavascriptInterface("EasyServicios")
        // Bridge methods are called by reflection, as the page would call them, and the main
        // looper is then drained so work posted to it runs.
        fun llamar(m: String, vararg p: String) { puente.javaClass.methods.first { it.name == m }.invoke(puente, *p); shadowOf(Looper.getMainLooper()).idle() }
        llamar("listo")
        val jid = ChatCoto(app, vault).jid
        // listo answers by calling the page's entrarChat with this phone's JID from ChatCoto and
        // its chat key from Vault.
        assertEquals("window.entrarChat(\"$jid\",\"${vault.claveChat()}\")", sw.lastEvaluatedJavascript)
        // Reads the stored registration afresh on each call, so it reflects the latest bridge
        // call.
        val registro = { app.getSharedPreferences("servicios_push", Context.MODE_PRIVATE).getString("registro", null) }
        llamar("guardarRegistro", JSONObject().put("dispositivo", "token-1").put("secreto", "s1").put("jid", jid).toString())
        // guardarRegistro stores the page's JSON under servicios_push, and cerrarAvisos clears it
        // again.
        assertEquals(jid, JSONObject(registro()!!).getString("jid"))
        llamar("cerrarAvisos")
        assertNull(registro())
        // A notified quotation reaches the open page.
        control.newIntent(Intent().putExtra("cotizacion", "f".repeat(32)))
        // Only the prefix is checked: the script assigns the notified quotation to a page
        // variable.
        assertTrue(sw.lastEvaluatedJavascript, sw.lastEvaluatedJavascript.startsWith("window.cotizacionNotificada=\"${"f".repeat(32)}\";"))
        // The page's language bridge answers the texts the app knows at once and leaves the rest to the translator.
        val idioma = sw.getJavascriptInterface("CotosIdioma")
        // locales takes a JSON array of texts and returns one of the same length, null where the
        // app has no translation of its own.
        assertEquals("[\"Back\",null]", idioma.javaClass.methods.first { it.name == "locales" }.invoke(idioma, "[\"Volver\",\"Hola vecinos\"]", "EN-US"))
    }
}
