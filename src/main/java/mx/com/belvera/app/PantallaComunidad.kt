/*
 * Builds a full-screen dialog for a community board and draws every screen inside cuerpo from the
 * JSONObject that repo.accion returns for a named action ("lista", "detalle", "guardar",
 * "chat_ver" and others). mostrar must run first: it builds the frame, sends "inicio", then opens
 * the list. Each action goes through op and tarea, which run the call on Dispatchers.IO and pass
 * the result back on the main thread only while the dialog is still open. Adding a photo takes two
 * steps: "＋ Foto" stores the ad id in conFotos and calls galeria, and recibirGaleria later reads
 * that id back when it gets the chosen Uri.
 */
package mx.com.belvera.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * El tablero de la comunidad (ComunidadLocalRepository) de un tipo, VECINO o TECNICO: la lista con
 * búsqueda, los anuncios propios, el detalle con fotos, publicar (borrador, fotos y envío a revisión) y
 * las conversaciones con los anunciantes, avisadas por ComunidadAvisos.
 */
class PantallaComunidad(
    private val activity: ComponentActivity,
    private val repo: ComunidadLocalRepository,
    private val avisos: ComunidadAvisos,
    private val tipo: String,
    private val galeria: () -> Unit,
) {
    /**
     * One dialog per instance, and tarea checks it, so results that arrive after "Volver" are
     * dropped.
     */
    private val dialogo = Dialog(activity)
    /**
     * Every screen (list, detail, editor, chats, conversation) clears this container and refills
     * it, so only one screen is visible at a time.
     */
    private val cuerpo = Ui.col(activity)
    /**
     * Status line: each screen writes its title here, and tarea writes any error message here.
     */
    private val estado = Ui.text(activity, "Consultando…", 14f, Ui.muted)
    /**
     * Id of the ad waiting for a gallery photo; recibirGaleria does nothing while it is empty.
     */
    private var conFotos = ""

    /**
     * A random UUID without its dashes, 32 hex characters; used for new ads, photos and message
     * ids.
     */
    private fun nuevoId() = UUID.randomUUID().toString().replace("-", "")
    private fun item(v: android.view.View) = Ui.item(cuerpo, v)
    private fun texto(s: String, size: Float = 16f, bold: Boolean = false) = item(Ui.text(activity, s, size, Ui.ink, bold))
    private fun boton(s: String, secundario: Boolean = false, a: () -> Unit) = item(Ui.button(activity, s, secundario, a))

    /**
     * Calling this more than once on the same instance would call requestWindowFeature on a dialog
     * that already has content, which Android rejects.
     */
    fun mostrar() {
        // requestWindowFeature must come before setContentView.
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = Ui.col(activity).apply { setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg) }
        Ui.item(raiz, Ui.text(activity, if (tipo == "TECNICO") "Técnicos recomendados" else "Entre vecinos", 24f, Ui.dark, true))
        Ui.item(raiz, estado)
        Ui.item(raiz, Ui.row(activity).apply {
            addView(Ui.button(activity, "Anuncios", true) { lista(false) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Only the VECINO board has a "Míos" tab; TECNICO users see only "Anuncios" and
            // "Mensajes".
            if (tipo == "VECINO") addView(Ui.button(activity, "Míos", true) { lista(true) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.button(activity, "Mensajes", true) { chats() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        // Zero height with weight 1 lets the scrolling body fill the space between the tab row and
        // "Volver".
        raiz.addView(ScrollView(activity).also { it.addView(cuerpo) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        Ui.item(raiz, Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        // The window is stretched to full screen after show, so the dialog does not keep its
        // default size.
        dialogo.setContentView(raiz); dialogo.show(); dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Publica el JID de este usuario para sus conversaciones; el aviso por el servicio es opcional.
        tarea({ repo.accion("inicio", JSONObject()).also { runCatching { avisos.preparar() } } }) { lista(false) }
    }

    /**
     * Runs accion off the main thread and fin back on it through lifecycleScope. fin also runs
     * inside the try, so a missing JSON key in a screen builder appears in estado instead of
     * crashing.
     */
    private fun <T> tarea(accion: () -> T, fin: (T) -> Unit) {
        activity.lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { accion() }
                if (dialogo.isShowing) fin(r)
            } catch (e: Exception) { estado.text = e.mensaje() }
        }
    }

    /**
     * Shorthand for a repo.accion call with its action name and payload; d defaults to an empty
     * object.
     */
    private fun op(nombre: String, d: JSONObject = JSONObject(), fin: (JSONObject) -> Unit): Unit = tarea({ repo.accion(nombre, d) }, fin)

    /**
     * "modo" is "mios" for the user's own ads and empty otherwise; buscar is passed as typed.
     */
    private fun lista(mios: Boolean, buscar: String = ""): Unit = op("lista", JSONObject().put("tipo", tipo).put("modo", if (mios) "mios" else "").put("buscar", buscar)) { r ->
        cuerpo.removeAllViews(); estado.text = if (mios) "Mis anuncios" else "Anuncios activos"
        // The search box is rebuilt on each render and filled with the last query, so "Buscar"
        // keeps the current tab and only changes the text.
        val q = Ui.input(activity, "Buscar").apply { setText(buscar) }; item(q)
        boton("Buscar", true) { lista(mios, q.text.toString()) }
        // Only the VECINO board offers publishing; editar(null) opens a blank form.
        if (tipo == "VECINO") boton("＋ Publicar anuncio") { editar(null) }
        val anuncios = r.getJSONArray("anuncios")
        if (anuncios.length() == 0) texto("No hay anuncios.")
        for (i in 0 until anuncios.length()) anuncios.getJSONObject(i).let { a ->
            texto(a.optString("titulo"), 18f, true)
            if (mios) texto("Estado: " + a.optString("estado"), 13f)
            // Opening an ad reads its "id" with getString, so an entry without one fails here and
            // the error shows in estado.
            boton("Ver", true) { detalle(a.getString("id")) }
        }
    }

    /**
     * The same screen serves other people's ads and the user's own; "es_mio" decides which buttons
     * appear.
     */
    private fun detalle(id: String): Unit = op("detalle", JSONObject().put("id", id)) { r ->
        val a = r.getJSONObject("anuncio")
        cuerpo.removeAllViews(); estado.text = a.optString("estado")
        texto(a.optString("titulo"), 20f, true)
        texto(a.optString("descripcion"))
        // Only non-blank contact fields are shown, each with its label.
        listOf("oficio" to "Oficio", "contacto" to "Contacto", "telefono" to "Teléfono", "whatsapp" to "WhatsApp").forEach { (k, n) ->
            if (a.optString(k).isNotBlank()) texto("$n: ${a.optString(k)}", 14f)
        }
        // Price arrives in centavos: 12550 becomes "Precio: $125.50"; zero or a missing price
        // hides the line. The format uses the device's default locale.
        if (a.optLong("precio_centavos") > 0) texto("Precio: $%.2f".format(a.optLong("precio_centavos") / 100.0), 14f)
        val fotos = a.getJSONArray("fotos")
        // Each photo gets its ImageView before its own "foto" request, so the images keep the list
        // order even when the responses come back out of order.
        for (i in 0 until fotos.length()) fotos.getJSONObject(i).getString("id").let { f ->
            val imagen = ImageView(activity).apply { adjustViewBounds = true }; item(imagen)
            // The "contenido" field is Base64 image data, decoded into a bitmap that fills the
            // placeholder.
            op("foto", JSONObject().put("id", f)) { Base64.decode(it.getString("contenido"), Base64.DEFAULT).let { b -> imagen.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.size)) } }
            // After a photo is removed, the detail screen is reloaded so the list of photos is
            // correct again.
            if (a.optBoolean("es_mio")) boton("Quitar foto", true) { op("foto_quitar", JSONObject().put("id", id).put("foto", f)) { detalle(id) } }
        }
        if (a.optBoolean("es_mio")) {
            boton("Editar", true) { editar(a) }
            // Stores this ad's id before opening the gallery, so the picked image is attached to
            // this ad.
            boton("＋ Foto") { conFotos = id; galeria() }
            boton("Enviar a revisión") { op("publicar", JSONObject().put("id", id)) { estado.text = it.optString("mensaje") } }
            // After deleting, the screen goes back to the user's own list.
            boton("Eliminar", true) { op("eliminar", JSONObject().put("id", id)) { estado.text = it.optString("mensaje"); lista(true) } }
        } else if (a.optString("tipo") == "VECINO" && a.optLong("xmpp") == 1L) {
            // "chat_abrir" returns the conversation id, which then opens the thread.
            boton("💬 Escribir al anunciante") { op("chat_abrir", JSONObject().put("id", id)) { conversacion(it.getString("id")) } }
        }
    }

    /**
     * a is the ad JSON from detalle when editing, or null for a new ad.
     */
    private fun editar(a: JSONObject?) {
        cuerpo.removeAllViews(); estado.text = if (a == null) "Nuevo anuncio" else "Editar anuncio"
        // The keys match the JSON fields of the ad; each input starts with the stored value, or
        // empty for a new ad.
        val campos = listOf("titulo" to "Título", "descripcion" to "Descripción", "contacto" to "Contacto", "telefono" to "Teléfono", "whatsapp" to "WhatsApp")
            .associate { (k, n) -> k to Ui.input(activity, n).apply { setText(a?.optString(k).orEmpty()); item(this) } }
        // Shown in whole pesos using integer division: 12550 centavos appears as "125".
        val precio = Ui.input(activity, "Precio en pesos (0 = a convenir)", true).apply { setText(((a?.optLong("precio_centavos") ?: 0L) / 100).toString()); item(this) }
        boton("Guardar borrador") {
            // A new ad gets a fresh id; an edited ad keeps its own. The stored "version" is sent
            // back, or 0 for a new ad.
            val id = a?.getString("id") ?: nuevoId()
            // Saved with tipo VECINO no matter which board opened the editor.
            val d = JSONObject().put("id", id).put("tipo", "VECINO").put("version", a?.optLong("version") ?: 0L)
                .put("precio_centavos", (precio.text.toString().toLongOrNull() ?: 0L) * 100)
            campos.forEach { (k, v) -> d.put(k, v.text.toString()) }
            // After saving, the detail screen for that id opens, so the photo and review buttons
            // are available.
            op("guardar", d) { estado.text = "Guardado como borrador."; detalle(id) }
        }
    }

    /** La imagen elegida en la galería, reducida a 1500 px y JPEG, para el anuncio en edición. */
    fun recibirGaleria(uri: Uri?) {
        // Returns silently when no ad is waiting for a photo or the picker was cancelled.
        val id = conFotos.takeIf { it.isNotEmpty() && uri != null } ?: return
        tarea({
            // Opening and decoding happen on the IO thread; if the stream or bitmap cannot be
            // read, the exception ends up in estado through tarea.
            val original = activity.contentResolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it) }
            // The longest side is capped at 1500 px and never enlarged: a 4000×3000 image gets
            // scale 0.375 and becomes 1500×1125, and an 800×600 image keeps scale 1.
            val escala = minOf(1f, 1500f / maxOf(original.width, original.height))
            // maxOf(1, …) keeps very thin images at least one pixel wide or tall.
            val foto = Bitmap.createScaledBitmap(original, maxOf(1, (original.width * escala).toInt()), maxOf(1, (original.height * escala).toInt()), true)
            // JPEG at quality 85.
            val bytes = ByteArrayOutputStream().also { foto.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            // NO_WRAP gives a single-line Base64 string. Each upload gets its own foto_id, and
            // detalle reloads afterwards to show the new photo.
            repo.accion("foto_guardar", JSONObject().put("id", id).put("foto_id", nuevoId()).put("contenido", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }) { detalle(id) }
    }

    /**
     * Lists the user's conversations with their last message; "Abrir" opens each one by id.
     */
    private fun chats(): Unit = op("chats") { r ->
        cuerpo.removeAllViews(); estado.text = "Conversaciones"
        val lista = r.getJSONArray("conversaciones")
        if (lista.length() == 0) texto("Todavía no tienes conversaciones.")
        for (i in 0 until lista.length()) lista.getJSONObject(i).let { c ->
            texto(c.optString("titulo"), 17f, true); texto(c.optString("ultimo"), 14f)
            boton("Abrir", true) { conversacion(c.getString("id")) }
        }
    }

    /**
     * Rebuilds the thread from "chat_ver" each time, including after every send.
     */
    private fun conversacion(id: String): Unit = op("chat_ver", JSONObject().put("id", id)) { r ->
        cuerpo.removeAllViews(); estado.text = r.optString("titulo")
        val mensajes = r.getJSONArray("mensajes")
        for (i in 0 until mensajes.length()) mensajes.getJSONObject(i).let { texto("${it.optString("nombre")}: ${it.optString("texto")}", 15f) }
        val nuevo = Ui.input(activity, "Escribe un mensaje"); item(nuevo)
        // Created once per render, so taps on "Enviar" before the screen reloads send the same
        // mensaje_id; the reload after a send creates a new one.
        val mensajeId = nuevoId()
        boton("➤ Enviar") {
            tarea({
                // The notification runs only when the reply names a "destino_jid". runCatching
                // keeps a failed notification from turning a sent message into an error.
                repo.accion("chat_enviar", JSONObject().put("id", id).put("texto", nuevo.text.toString()).put("mensaje_id", mensajeId)).also { e ->
                    // El aviso por el servicio llega aunque el destinatario no tenga el chat abierto.
                    if (e.optString("destino_jid").isNotBlank()) runCatching { avisos.avisar(e.getString("destino_jid"), e.getString("conversacion"), e.getString("mensaje_id")) }
                }
            }) { conversacion(id); estado.text = it.optString("mensaje") }
        }
    }
}
