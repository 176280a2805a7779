/*
 * Drives CatalogoActivity against a live catalogue service. Each test writes a MercadoPerfil into
 * the mercado_perfil preferences, opens the activity for an ad type, and acts on views found by
 * text or hint in the view tree. Seeding and admin settings go straight through MercadoApi, mostly
 * with the raiz profile. A random community per test instance makes counts such as 0 anuncios
 * start from an empty catalogue.
 */
package mx.com.nornelia.publicidad

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The catalogue through CatalogoActivity against the catalogue service of stubs/ (api_mercado.py). */
@RunWith(RobolectricTestRunner::class)
class CatalogoActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own community.
     */
    private val comunidad = id()
    /**
     * The owner id is two joined UUIDs, 64 hex characters, the same shape used for the test owners
     * below.
     */
    private val raiz = MercadoPerfil(comunidad, id() + id(), "ADMIN", rootApi = "raiz-pruebas-publicidad") // stubs/mercado.json

    private fun id() = UUID.randomUUID().toString().replace("-", "")
    /**
     * Writes every profile field and commits synchronously, so the activity built next reads this
     * profile.
     */
    private fun perfil(p: MercadoPerfil) = RuntimeEnvironment.getApplication().getSharedPreferences("mercado_perfil", Context.MODE_PRIVATE).edit().putString("comunidad", p.comunidad)
        .putString("propietario", p.propietario).putString("tipo_autor", p.tipoAutor).putString("root_api", p.rootApi).putBoolean("solo_pedidos", p.soloPedidos).commit()
    private fun abrir(tipo: String) = Robolectric.buildActivity(CatalogoActivity::class.java, Intent().putExtra("tipo", tipo)).setup().get()
    /**
     * Collects views depth-first, parent before children, starting from the window's decor view. A
     * dialog's own decor view must be passed to search inside it.
     */
    private fun vistas(a: Activity, raiz: View = a.window.decorView): List<View> = mutableListOf<View>().also { r -> fun rec(v: View) { r += v; if (v is ViewGroup) for (i in 0 until v.childCount) rec(v.getChildAt(i)) }; rec(raiz) }
    private fun textos(a: Activity) = vistas(a).filterIsInstance<TextView>().map { it.text.toString() }
    private fun esperar(a: Activity, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20000
        // Each round flushes the main looper before testing the condition. After 20 seconds of
        // real time the failure lists every visible text.
        while (true) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; check(System.currentTimeMillis() < fin) { "Sin respuesta: " + textos(a) }; Thread.sleep(20) }
    }
    /** Waits for the running job to end and for a view whose text starts with t. */
    private fun ver(a: Activity, t: String, clase: Class<out TextView> = TextView::class.java): TextView { var v: TextView? = null
        // A visible text ending in an ellipsis is treated as a job still running, so matches are
        // taken only once none remains.
        esperar(a) { textos(a).none { it.endsWith("…") } && vistas(a).filterIsInstance(clase).firstOrNull { it.text.startsWith(t) }.also { v = it } != null }; return v!! }
    /**
     * Only buttons are clicked. performClick returns true when a click listener ran.
     */
    private fun tocar(a: Activity, t: String) = assertTrue(ver(a, t, Button::class.java).performClick())
    /**
     * Matches on the hint exactly and throws if no field has it.
     */
    private fun escribir(a: Activity, hint: String, valor: String) = vistas(a).filterIsInstance<EditText>().first { it.hint == hint }.setText(valor)
    /**
     * Waits for a showing dialog, which must be an AlertDialog, dismisses it and returns its
     * message.
     */
    private fun aviso(a: Activity): String { esperar(a) { ShadowDialog.getLatestDialog()?.isShowing == true }; val d = ShadowDialog.getLatestDialog() as AlertDialog; d.dismiss()
        return shadowOf(d).message.toString() }
    private fun anuncio(p: MercadoPerfil, tipo: String, titulo: String): String {
        val api = MercadoApi(p); val id = id()
        // A new ad is saved with version 0 and then published in a separate call; the returned id
        // lets tests attach data to it.
        api.post(JSONObject().put("accion", "guardar").put("id", id).put("version", 0).put("tipo", tipo).put("comunidad", p.comunidad).put("titulo", titulo).put("descripcion", "Anuncio $titulo").put("telefono", "3312345678"))
        api.call("publicar", "id" to id); return id
    }

    @Test
    fun publicaConFotoRechazaTituloVacioEditaYBusca() {
        val dueno = MercadoPerfil(comunidad, id() + id(), "TITULAR"); perfil(dueno)
        val a = abrir("VECINO")
        ver(a, "0 anuncios"); tocar(a, "＋ Publicar"); ver(a, "Guardar y publicar")
        // The price is typed with a thousands separator and the phone with spaces; the saved ad
        // later shows the price as $1,500.50 MXN.
        escribir(a, "Descripción", "Bicicleta rodada 26, poco uso"); escribir(a, "Precio público (0 = cotizar)", "1,500.50"); escribir(a, "Teléfono público de contacto", "33 1234 5678")
        // Saving without a title is refused with a message and leaves the form open.
        tocar(a, "Guardar y publicar"); ver(a, "Escribe el título del anuncio.")
        escribir(a, "Título", "Bicicleta")
        fotoCamara(a); ver(a, "Quitar nueva"); tocar(a, "Guardar y publicar")
        assertEquals("Estado del anuncio: ACTIVO", aviso(a)); ver(a, "ACTIVO · ")
        tocar(a, "Editar"); ver(a, "Guardar y publicar"); escribir(a, "Título", "Bicicleta de montaña"); tocar(a, "Guardar y publicar")
        // Editing a published ad keeps it ACTIVO and shows the new title.
        assertEquals("Estado del anuncio: ACTIVO", aviso(a)); ver(a, "Bicicleta de montaña"); assertEquals("VENTA · $1,500.50 MXN", ver(a, "VENTA · ").text)
        // The cover opens the ad's photos in the viewer.
        esperar(a) { vistas(a).any { it is ImageView && it.contentDescription == "Ampliar fotografía" && it.drawable != null } }
        vistas(a).first { it.contentDescription == "Ampliar fotografía" }.performClick()
        esperar(a) { ShadowDialog.getLatestDialog()?.isShowing == true }; val visor = ShadowDialog.getLatestDialog()
        esperar(a) { vistas(a, visor.window!!.decorView).any { it is ImageView && it.contentDescription == "Fotografía ampliada" && it.drawable != null } }
        // The viewer counts photos, and one camera photo gives 1 / 1.
        assertTrue(vistas(a, visor.window!!.decorView).any { it is TextView && it.text == "Fotografías · 1 / 1" }); visor.dismiss()
        tocar(a, "Ver catálogo"); escribir(a, "Buscar por descripción o ubicación", "rodada"); tocar(a, "Buscar")
        // A word from the description finds the one ad, and an unrelated word finds none.
        ver(a, "1 anuncios"); ver(a, "Bicicleta de montaña")
        escribir(a, "Buscar por descripción o ubicación", "patines"); tocar(a, "Buscar"); ver(a, "0 anuncios")
        // The home menu opens the catalogue on real estate, and the type picker shows that type.
        val inmuebles = abrir("INMUEBLE"); ver(inmuebles, "Mis anuncios")
        // Opening with type INMUEBLE preselects the real-estate entry in the first spinner.
        assertEquals("🏠 Bienes raíces", vistas(inmuebles).filterIsInstance<Spinner>().first().selectedItem)
    }

    private fun fotoCamara(a: Activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        tocar(a, "Tomar fotografía")
        val camara = shadowOf(a).nextStartedActivityForResult
        // The camera is given an output URI, and its authority is checked before a file is placed
        // behind it.
        val salida = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("mx.com.belvera.app.publicidad", salida.authority)
        // The JPEG is written into the publicidad_camara cache folder under the URI's last
        // segment, so the photo exists when the result arrives.
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", File(File(a.cacheDir, "publicidad_camara"), salida.lastPathSegment!!))
        // The result carries an empty intent because the image is the file written above.
        shadowOf(a).receiveResult(camara.intent, Activity.RESULT_OK, Intent())
    }
    private fun fotosGaleria(a: Activity, n: Int) {
        tocar(a, "Elegir fotografías")
        val uris = (1..n).map { File.createTempFile("galeria", ".jpg").also { f -> ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", f) }.let { Uri.fromFile(it) } }
        // The first URI starts the ClipData and the rest are added as items, the shape a
        // multi-select picker returns.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } } })
    }
    /**
     * The whole options object is read, changed only in max_fotos and saved back, so other
     * settings keep their values.
     */
    private fun maxFotos(n: Int) = MercadoApi(raiz).let { api -> val o = api.call("admin.ajustes").getJSONObject("opciones"); api.post(o.put("accion", "admin.guardar_ajustes").put("max_fotos", n)) }

    /** A photo refused after the ad was saved: the retry saves the same ad again with its new version. */
    @Test
    fun reintentoTrasFotoRechazada() {
        perfil(MercadoPerfil(comunidad, id() + id(), "TITULAR")); val a = abrir("VECINO")
        tocar(a, "＋ Publicar"); escribir(a, "Título", "Lámpara"); escribir(a, "Descripción", "De pie"); escribir(a, "Correo público", "a@b.example")
        // Each chosen photo adds its own Quitar nueva button.
        fotosGaleria(a, 2); esperar(a) { textos(a).count { it == "Quitar nueva" } == 2 }
        // The limit drops to 1 after both photos are chosen, so the save fails at the second
        // upload. The finally block restores 6 for the other tests on the shared service.
        try { maxFotos(1); tocar(a, "Guardar y publicar"); ver(a, "Se alcanzó el máximo de fotos.")
            // The second photo was not uploaded: the user drops it and saves again.
            vistas(a).filterIsInstance<Button>().last { it.text == "Quitar nueva" }.performClick()
            tocar(a, "Guardar y publicar"); assertEquals("Estado del anuncio: ACTIVO", aviso(a)) } finally { maxFotos(6) }
    }

    @Test
    fun administracionBloqueaUnAnuncio() {
        val dueno = MercadoPerfil(comunidad, id() + id(), "TITULAR")
        // A random suffix makes the search match only this ad.
        val titulo = "Clases de guitarra " + id().take(6); anuncio(dueno, "VECINO", titulo)
        perfil(raiz); val a = abrir("VECINO")
        tocar(a, "Moderar todos los anuncios"); escribir(a, "Buscar por descripción o ubicación", titulo); tocar(a, "Buscar")
        ver(a, titulo); tocar(a, "Bloquear"); ver(a, "BLOQUEADO · Bloqueado por administración")
        val catalogo = MercadoApi(dueno).call("catalogo", "tipo" to "VECINO", "zona" to 0, "buscar" to titulo, "pagina" to 0, "comunidad" to comunidad)
        // The owner's catalogue query with the same search finds nothing once the ad is blocked.
        assertEquals(0, catalogo.getInt("total"))
    }

    @Test
    fun mayoristaCotizaYRecibePedido() {
        val titulo = "Abarrotes " + id().take(6); val proveedor = anuncio(raiz, "MAYORISTA", titulo)
        MercadoApi(raiz).post(JSONObject().put("accion", "mayoreo.guardar_producto").put("id", id()).put("version", 0).put("proveedor", proveedor).put("linea", 0).put("activo", 1)
            .put("precio_centavos", 1000).put("minimo_miles", 2000).put("codigo", "A1").put("nombre", "Arroz").put("unidad", "KG").put("escalas", JSONArray().put(JSONObject().put("desde_miles", 10000).put("precio_centavos", 800))))
        // A profile with soloPedidos opens on the orders view.
        perfil(MercadoPerfil(comunidad, id() + id(), "TITULAR", soloPedidos = true)); val a = abrir("VECINO")
        ver(a, "Pedidos Plazuela"); escribir(a, "Buscar por descripción o ubicación", titulo); tocar(a, "Buscar"); ver(a, titulo)
        tocar(a, "Ver anuncio"); tocar(a, "Ver líneas y hacer pedido"); ver(a, "Arroz")
        escribir(a, "Cantidad", "12.5"); tocar(a, "Agregar al pedido"); tocar(a, "Carrito: ")
        // 12.5 becomes 12500 thousandths, which is at least 10000, so the 800-cent tier applies:
        // 12.5 × 8.00 = 100.00 instead of 125.00.
        ver(a, "TOTAL $100.00 MXN")
        escribir(a, "Tu nombre o tienda", "Tienda Ana"); escribir(a, "Teléfono para atender tu pedido", "3312345678"); escribir(a, "Dirección de entrega", "Calle 1")
        tocar(a, "Confirmar pedido")
        // The placed order then appears as a line ending in RECIBIDO and its total.
        assertTrue(aviso(a).startsWith("Pedido recibido por el proveedor: ")); esperar(a) { textos(a).any { it.endsWith(" · RECIBIDO · $100.00") } }
    }

    @Test
    fun promocionQuedaSinPagar() {
        // The plan name carries part of the community id, so the button chosen below is unique to
        // this test.
        MercadoApi(raiz).post(JSONObject().put("accion", "admin.guardar_plan").put("id", 0).put("nombre", "Destacado " + comunidad.take(6)).put("precio_centavos", 9900).put("dias", 30).put("destacado", 1).put("activo", 1))
        val dueno = MercadoPerfil(comunidad, id() + id(), "TITULAR"); anuncio(dueno, "VECINO", "Pasteles")
        perfil(dueno); val a = abrir("VECINO")
        tocar(a, "Mis anuncios"); tocar(a, "Ver anuncio"); tocar(a, "Contratar publicidad / destacado"); tocar(a, "Destacado " + comunidad.take(6))
        ver(a, "Actualizar pago")
        // Choosing a plan opens the payment page for the new promotion outside the app.
        assertTrue(shadowOf(a).nextStartedActivity.data.toString().startsWith("https://servicio.example/api/publicidad/pago.php?id="))
        // With no payment made, refreshing reports the promotion as PENDIENTE.
        tocar(a, "Actualizar pago"); assertEquals("Estado: PENDIENTE", aviso(a))
    }
}
