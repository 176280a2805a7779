/*
 * Shows a coto's published improvements in a full-screen dialog, read directly with db.query using
 * the MejorasComunidad queries. All rows and their files are loaded in one background task before
 * any card is built. Each file shows a thumbnail when its Base64 "miniatura" decodes and always
 * shows a button that calls abrir. abrir writes the original file to the cache and passes it to a
 * viewer app through FileProvider.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.item
import mx.com.belvera.shared.MejorasComunidad

/** Mejoras publicadas de la comunidad, con las miniaturas de sus archivos; un archivo se abre en su original. */
class PantallaMejoras(private val activity: ComponentActivity, private val db: CotoSql, private val coto: Long) {
    /**
     * tarea checks this window so results are not drawn after "Volver".
     */
    private val ventana = Dialog(activity)
    private val lista = Ui.col(activity)

    fun mostrar() {
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = Ui.col(activity).apply { setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg) }
        raiz.item(Ui.text(activity, "Mejoras de la comunidad", 24f, Ui.dark, true), 0)
        raiz.item(Ui.button(activity, "Volver", true) { ventana.dismiss() })
        raiz.addView(ScrollView(activity).also { it.addView(lista) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        ventana.setContentView(raiz); ventana.show(); ventana.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        PantallaSegura.dialogo(ventana)
        // One query for the improvements and then one for each improvement's files, all on the IO
        // thread; the result is a list of (improvement, files) pairs.
        tarea({ db.query(MejorasComunidad.lista, listOf(coto)).map { it to db.query(MejorasComunidad.archivos, listOf(coto, it.texto("id").toLong())) } }) { filas ->
            if (filas.isEmpty()) lista.item(Ui.text(activity, "Todavía no hay mejoras publicadas."))
            filas.forEach { (mejora, archivos) ->
                val tarjeta = Ui.card(activity)
                tarjeta.item(Ui.text(activity, mejora.texto("titulo"), 21f, Ui.dark, true), 0)
                tarjeta.item(Ui.text(activity, MejorasComunidad.estado(mejora.texto("etapa")), 16f, Ui.green, true))
                tarjeta.item(Ui.text(activity, mejora.texto("descripcion")))
                tarjeta.item(Ui.text(activity, "Inicio: ${mejora.texto("inicio")} · Fin: ${mejora.texto("fin")} · Actualizada: ${mejora.texto("actualizado")}", 14f))
                // The MIME decoder accepts line breaks in the Base64 text. Invalid Base64 or an
                // image that cannot be decoded simply leaves out the thumbnail, and the open
                // button still appears.
                archivos.forEach { archivo ->
                    runCatching { Base64.getMimeDecoder().decode(archivo.texto("miniatura")) }.getOrNull()
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        ?.let { tarjeta.item(ImageView(activity).apply { setImageBitmap(it); adjustViewBounds = true }, 8, Ui.dp(activity, 160)) }
                    // The improvement id is parsed from text as a Long; the file id stays text.
                    tarjeta.item(Ui.button(activity, "Abrir ${archivo.texto("nombre")}", true) { abrir(mejora.texto("id").toLong(), archivo.texto("id")) }, 6)
                }
                lista.item(tarjeta)
            }
        }
    }

    // File ids are text (archivo_ids lists them quoted). The original goes to the shared cache
    // folder and opens in whatever app views its type.
    private fun abrir(mejora: Long, archivo: String) = tarea({
        // Fails with this message when the query returns no row or more than one.
        val fila = db.query(MejorasComunidad.original, listOf(coto, mejora, archivo)).singleOrNull() ?: error("El archivo ya no está publicado.")
        // The folder is created if it is missing.
        val carpeta = File(activity.cacheDir, "invitaciones_compartidas").apply { mkdirs() }
        // Keeps only letters, digits, dot, underscore and dash: file 7 named "Plano obra.pdf"
        // becomes "Mejora-7-Planoobra.pdf".
        val destino = File(carpeta, "Mejora-$archivo-${fila.texto("nombre")}".filter { it.isLetterOrDigit() || it in "._-" })
        // Opening the same file again overwrites the cached copy.
        destino.writeBytes(Base64.getMimeDecoder().decode(fila.texto("datos")))
        destino to fila.texto("mime")
    }) { (destino, mime) ->
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.invitaciones", destino)
        val ver = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(ver, "Abrir archivo"))
    }

    /**
     * Same pattern as the other screens: a progress dialog that cannot be cancelled, fin only
     * while the window is open, and errors, including those from fin, shown in the "Mejoras"
     * alert.
     */
    private fun <T> tarea(accion: () -> T, fin: (T) -> Unit) {
        val espera = AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).show()
        activity.lifecycleScope.launch {
            try { val r = withContext(Dispatchers.IO) { accion() }; espera.dismiss(); if (ventana.isShowing) fin(r) }
            catch (e: Exception) { espera.dismiss(); AlertDialog.Builder(activity).setTitle("Mejoras").setMessage(e.mensaje()).setPositiveButton("Entendido", null).show() }
        }
    }
}
