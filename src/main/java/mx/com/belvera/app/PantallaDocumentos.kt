/*
 * Lists the documents of one section in a full-screen dialog, above a question box that sends a
 * question to repo.preguntar and shows the "respuesta" text. cargar rebuilds the list from
 * repo.listar; each card can ask about its own document by id. For administración, publicar opens
 * a second form whose file picker is registered for as long as that form is open, and the upload
 * reloads the list. Every repository call goes through tarea, which shows a progress dialog that
 * cannot be cancelled and reports failures in an alert.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.item

/**
 * Documentos de una sección (REGLAMENTO, ASAMBLEA o MANUAL) y preguntas a la IA del coto; lo abre el botón ✦
 * de EstrellaDocumentos. Administración publica documentos de texto, PDF o imagen.
 */
class PantallaDocumentos(
    private val activity: ComponentActivity,
    private val repo: DocumentosRepository,
    private val tipo: String,
    private val administracion: Boolean
) {
    /**
     * Main window; tarea checks it so results are not applied after it closes.
     */
    private val ventana = Dialog(activity)
    private val lista = Ui.col(activity)
    /**
     * The question box and answer are fields, so their text survives reloads; removeAllViews in
     * cargar detaches them before they are added again.
     */
    private val pregunta = Ui.input(activity, "Escribe tu pregunta")
    private val respuesta = Ui.text(activity, "", 17f)

    fun mostrar() {
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = Ui.col(activity).apply { setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg) }
        // Any section other than REGLAMENTO or ASAMBLEA gets the manual's title.
        val titulo = when (tipo) { "REGLAMENTO" -> "Reglamento"; "ASAMBLEA" -> "Acuerdos de asamblea"; else -> "Cómo usar BelveRa" }
        raiz.item(Ui.text(activity, titulo, 24f, Ui.dark, true), 0)
        raiz.item(Ui.button(activity, "Volver", true) { ventana.dismiss() })
        raiz.addView(ScrollView(activity).also { it.addView(lista) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        ventana.setContentView(raiz); ventana.show(); ventana.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        PantallaSegura.dialogo(ventana)
        cargar()
    }

    // Document 0 asks about the whole section; a card's button asks about that document only.
    private fun preguntar(documento: Long) = pregunta.text.toString().let { texto ->
        tarea({ repo.preguntar(tipo, documento, texto) }) { respuesta.text = it.optString("respuesta") }
    }

    /**
     * Rebuilds the screen: first the question box, its button and the answer, then the publish
     * button if allowed, then one card per document.
     */
    private fun cargar() = tarea({ repo.listar(tipo) }) { filas ->
        lista.removeAllViews()
        lista.item(pregunta, 0); lista.item(Ui.button(activity, "Preguntar") { preguntar(0L) }); lista.item(respuesta)
        // Publishing is offered to administración in every section except MANUAL.
        if (administracion && tipo != "MANUAL") lista.item(Ui.button(activity, "Publicar documento", true) { publicar() })
        filas.forEach { fila ->
            val tarjeta = Ui.card(activity)
            tarjeta.item(Ui.text(activity, fila.texto("titulo"), 20f, Ui.dark, true), 0)
            tarjeta.item(Ui.text(activity, "${fila.texto("fecha")} · versión ${fila.texto("version")}", 15f))
            // The row's "id" text is parsed as a Long to ask about that document alone.
            tarjeta.item(Ui.button(activity, "Preguntar sobre este documento", true) { preguntar(fila.texto("id").toLong()) })
            lista.item(tarjeta)
        }
        // An empty MANUAL section shows no message, only the question box.
        if (filas.isEmpty() && tipo != "MANUAL") lista.item(Ui.text(activity, "Todavía no hay documentos publicados."))
    }

    /**
     * A separate dialog: closing it returns to the list without reloading, and only a successful
     * publish reloads the list.
     */
    private fun publicar() {
        val dialogo = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val raiz = Ui.col(activity).apply { setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg) }
        val titulo = Ui.input(activity, "Título del documento")
        // Starts with today's date in ISO form, e.g. 2024-03-05, matching the hint.
        val fecha = Ui.input(activity, "Fecha · aaaa-mm-dd").apply { setText(LocalDate.now().toString()) }
        val texto = Ui.input(activity, "Texto del documento, o elige un archivo").apply { setSingleLine(false); minLines = 4 }
        // Set by the picker callback and read when "Publicar" is tapped; null means the typed text
        // is published.
        var archivo: Uri? = null
        val elegido = Ui.text(activity, "Sin archivo: se publica el texto.", 15f)
        // Registered while this form is open; the picker's answer names the PDF or image to publish.
        val selector = activity.activityResultRegistry.register("documentos_archivo", ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) { archivo = uri; elegido.text = "Archivo: ${activity.contentResolver.getType(uri)}" }
        }
        // This register call has no lifecycle owner, so the key stays taken until unregister;
        // dismissing the form frees it for the next time the form opens.
        dialogo.setOnDismissListener { selector.unregister() }
        raiz.item(Ui.text(activity, "Publicar documento", 23f, Ui.dark, true), 0)
        listOf(titulo, fecha, texto).forEach { raiz.item(it) }
        // The picker accepts any type; the label, not the picker, asks for a PDF or an image.
        raiz.item(Ui.button(activity, "Elegir archivo (PDF o imagen)", true) { selector.launch("*/*") }); raiz.item(elegido)
        raiz.item(Ui.button(activity, "Publicar") {
            // Field values are read on the main thread before the background task starts.
            val t = titulo.text.toString(); val f = fecha.text.toString(); val x = texto.text.toString(); val a = archivo
            tarea({
                // Without a file, or when the resolver reports no type, the MIME type is
                // "text/plain", and the bytes are null when there is no file.
                val mime = a?.let { activity.contentResolver.getType(it) } ?: "text/plain"
                repo.publicar(tipo, t, f, x, mime, a?.let { uri -> activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } })
            }) { dialogo.dismiss(); Toast.makeText(activity, "Documento publicado", Toast.LENGTH_LONG).show(); cargar() }
        })
        raiz.item(Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        dialogo.setContentView(ScrollView(activity).also { it.addView(raiz) }); dialogo.show(); dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * The progress dialog is closed on success and on failure. An exception thrown by fin is also
     * caught and shown in the "Documentos" alert.
     */
    private fun <T> tarea(accion: () -> T, fin: (T) -> Unit) {
        val espera = AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).show()
        activity.lifecycleScope.launch {
            try { val r = withContext(Dispatchers.IO) { accion() }; espera.dismiss(); if (ventana.isShowing) fin(r) }
            catch (e: Exception) { espera.dismiss(); AlertDialog.Builder(activity).setTitle("Documentos").setMessage(e.mensaje()).setPositiveButton("Entendido", null).show() }
        }
    }
}
