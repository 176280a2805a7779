/*
 * Shows a full-screen dialog over the activity that lists assembly calls from the repository and
 * opens a detail dialog for each, with agenda points, vote tallies, per-property voting and, for
 * administrators, attendance confirmation. Every repository call goes through tarea, which runs it
 * on the IO dispatcher behind a modal progress dialog and allows only one at a time. Results are
 * rendered back on the main thread. mostrar must be called first because it builds mainDialog, and
 * tarea discards results once that dialog is closed. The repository's UTC timestamps are shown in
 * Mexico City time.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PantallaAsambleas(private val activity: ComponentActivity, private val repo: AsambleasRepository) {
    /**
     * Single dialog instance reused by every mostrar call; tarea delivers results only while it is
     * showing.
     */
    private val mainDialog = Dialog(activity)
    /**
     * Card container that each cargar empties and refills.
     */
    private val lista = Ui.col(activity)
    /**
     * Overwritten from repo.esAdmin() on every detail refresh; when true, the attendance buttons
     * are added.
     */
    private var administracion = false
    /**
     * Set at the start of tarea and cleared in its finally; read and written only on the main
     * thread.
     */
    private var ocupado = false

    private fun fecha(valor: String) = runCatching {
        // Swaps a space separator for 'T' and keeps the first 19 characters, so fractional seconds
        // or a zone suffix are dropped. The value is read as UTC and formatted in Mexico City
        // time; at a UTC−6 offset, 18:00 shows as 12:00. A shorter or unparseable value is
        // returned unchanged.
        LocalDateTime.parse(valor.replace(' ', 'T').take(19))
            .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of("America/Mexico_City"))
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
    }.getOrDefault(valor)

    private fun preparar(d: Dialog, titulo: String): LinearLayout {
        // Must run before setContentView; every caller invokes preparar before setting the
        // dialog's content.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return Ui.col(activity).apply {
            setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg)
            with(Ui) { this@apply.item(Ui.text(activity, titulo, 24f, Ui.dark, true)) }
        }
    }

    fun mostrar() {
        val root = preparar(mainDialog, "Asambleas y votaciones")
        with(Ui) {
            root.item(Ui.button(activity, "Actualizar", true) { cargar() })
            root.item(Ui.button(activity, "Volver", true) { mainDialog.dismiss() })
        }
        // A height of 0 with weight 1 makes the scroll area take whatever space is left below the
        // title and buttons.
        root.addView(ScrollView(activity).also { it.addView(lista) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // setLayout is applied after show so the window fills the screen, then the first load
        // starts at once.
        mainDialog.setContentView(root); mainDialog.show(); mainDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); cargar()
    }

    // Runs accion on the IO dispatcher behind a blocking progress dialog; ignored while another one is running.
    private fun <T> tarea(texto: String, accion: () -> T, fin: (T) -> Unit) {
        // A call made while busy is dropped, not queued. Code that starts a new task from inside a
        // fin callback therefore posts it, so it runs after finally has cleared the flag.
        if (ocupado) return
        ocupado = true
        val contenido = Ui.col(activity)
        with(Ui) {
            contenido.item(Ui.text(activity, texto, 18f, Ui.dark, true))
            contenido.item(ProgressBar(activity))
        }
        // Not cancelable, so the user cannot close it before finally dismisses it.
        val espera = AlertDialog.Builder(activity).setView(contenido).setCancelable(false).create()
        espera.show()
        activity.lifecycleScope.launch {
            try {
                val salida = withContext(Dispatchers.IO) { accion() }
                // Only mainDialog is checked, not the detail or search dialogs. Results are
                // discarded if the main dialog was closed or the activity is finishing.
                if (mainDialog.isShowing && !activity.isFinishing) fin(salida)
            } catch (error: Exception) {
                // Errors get the same visibility check; a null message falls back to the generic
                // text.
                if (mainDialog.isShowing && !activity.isFinishing) AlertDialog.Builder(activity)
                    .setTitle("Asambleas")
                    .setMessage(error.message ?: "No se pudo completar la operación.")
                    .setPositiveButton("Entendido", null).show()
            } finally {
                // Runs on success, on failure and when fin was skipped, so the next task is always
                // allowed.
                ocupado = false
                espera.dismiss()
            }
        }
    }

    private fun cargar() = tarea("Consultando convocatorias…", { repo.listar() }) { filas -> with(Ui) {
        lista.removeAllViews()
        // For an empty list only this notice is shown, since forEach adds nothing.
        if (filas.isEmpty()) lista.item(Ui.text(activity, "Todavía no hay convocatorias publicadas."))
        filas.forEach { fila ->
            val tarjeta = Ui.card(activity)
            tarjeta.item(Ui.text(activity, "Asamblea #${fila.texto("id")} · ${fila.texto("titulo")}", 21f, Ui.dark, true))
            tarjeta.item(Ui.text(activity, "${fecha(fila.texto("fecha_utc"))} · ${fila.texto("lugar")}"))
            tarjeta.item(Ui.text(activity, "Votación: ${fila.texto("votacion")}", 16f, Ui.green, true))
            // The id text is converted to Long only when the button is clicked.
            tarjeta.item(Ui.button(activity, "Ver convocatoria y puntos") { abrir(fila.texto("id").toLong()) })
            lista.item(tarjeta)
        }
    } }

    private fun abrir(id: Long) { with(Ui) {
        val dialogo = Dialog(activity); val root = preparar(dialogo, "Convocatoria de asamblea")
        val contenido = Ui.col(activity)
        root.item(Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        root.addView(ScrollView(activity).also { it.addView(contenido) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Local state captured by actualizar. It survives refreshes of this detail dialog and
        // starts fresh on each abrir.
        var propiedades = emptyList<Map<String, Any?>>(); var propiedadId = 0L
        fun actualizar(asamblea: Long): Unit = tarea("Consultando puntos y resultados…", {
            val convocatoria = repo.detalle(asamblea); administracion = repo.esAdmin()
            // Chosen on the IO thread: keep propiedadId if it is still among props, else use the
            // first property's id, else 0. For example, with propiedadId 0 and ids 7 and 9, points
            // are fetched for 7.
            val props = repo.propiedades(); val elegida = if (props.none { it.texto("id").toLong() == propiedadId }) props.firstOrNull()?.texto("id")?.toLong() ?: 0L else propiedadId
            Triple(convocatoria, props, repo.puntos(asamblea, elegida))
        }) { (convocatoria, props, puntos) ->
            if (!dialogo.isShowing) return@tarea
            propiedades = props
            // Applies the same rule as the background step and stores the result, so propiedadId
            // matches the property the points were fetched for.
            if (propiedades.none { it.texto("id").toLong() == propiedadId }) propiedadId = propiedades.firstOrNull()?.texto("id")?.toLong() ?: 0L
            contenido.removeAllViews()
            contenido.item(Ui.text(activity, "Asamblea #$asamblea · ${convocatoria.texto("titulo")}", 23f, Ui.dark, true))
            contenido.item(Ui.text(activity, "Asamblea: ${fecha(convocatoria.texto("fecha_utc"))} · ${convocatoria.texto("lugar")}", 17f, Ui.ink, true))
            contenido.item(Ui.text(activity, convocatoria.texto("convocatoria"), 17f))
            contenido.item(Ui.text(activity, "Votación: ${fecha(convocatoria.texto("abre_utc"))} a ${fecha(convocatoria.texto("cierra_utc"))} · hora de Ciudad de México", 15f))
            contenido.item(Ui.text(activity, "Un voto por propiedad y por punto. Lo emite su titular.", 15f, Ui.green, true))
            if (propiedades.isNotEmpty()) {
                val propiedad = propiedades.firstOrNull { it.texto("id").toLong() == propiedadId }
                // After the rule above, propiedad is found whenever the list is non-empty.
                contenido.item(Ui.button(activity, "Votar por CASA ${propiedad?.texto("numero_casa")}", true) {
                    DialogoTarjetas(activity).setTitle("Elige la propiedad por la que votas").let { selector ->
                        selector.opcionesTarjetas(propiedades.map { "CASA ${it.texto("numero_casa")}" }.toTypedArray()) { _, posicion ->
                            propiedadId = propiedades[posicion].texto("id").toLong(); contenido.post { actualizar(asamblea) }
                        }.show()
                    }
                })
            }
            puntos.forEach { punto ->
                val tarjeta = Ui.card(activity)
                tarjeta.item(Ui.text(activity, "${punto.texto("orden")}. ${punto.texto("titulo")}", 20f, Ui.dark, true))
                tarjeta.item(Ui.text(activity, "A favor: ${punto.texto("favor")} · En contra: ${punto.texto("contra")} · Neutro: ${punto.texto("neutro")}", 16f))
                val miVoto = punto.texto("mi_voto")
                // Vote buttons appear only when no vote is recorded, a property is selected (id >
                // 0) and abierta equals 1.
                if (miVoto.isNotBlank()) tarjeta.item(Ui.text(activity, "Voto de esta propiedad: $miVoto", 17f, Ui.green, true))
                else if (propiedadId > 0 && convocatoria.entero("abierta") == 1) listOf("A favor" to "FAVOR", "En contra" to "CONTRA", "Neutro" to "NEUTRO").forEach { (etiqueta, opcion) ->
                    tarjeta.item(Ui.button(activity, etiqueta, true) {
                        // Captured at click time, so the confirmation title and the submitted vote
                        // always name the same property.
                        val elegida = propiedadId
                        val propiedad = propiedades.first { it.texto("id").toLong() == elegida }
                        DialogoTarjetas(activity).setTitle("CASA ${propiedad.texto("numero_casa")} · ${punto.texto("titulo")}\nVoto: $etiqueta. Una vez confirmado no se modifica.")
                            .let { confirmar -> confirmar.opcionesTarjetas(arrayOf("Confirmar voto", "Volver")) { _, posicion ->
                                if (posicion == 0) tarea("Registrando tu voto…", { repo.votar(punto.texto("id").toLong(), elegida, opcion) }) { Toast.makeText(activity, "Voto registrado", Toast.LENGTH_LONG).show(); contenido.post { actualizar(asamblea) } }
                            }.show() }
                    })
                }
                contenido.item(tarjeta)
            }
            contenido.item(Ui.text(activity, "Asistencias confirmadas: ${convocatoria.texto("asistencias")}", 18f, Ui.dark, true))
            if (administracion) {
                // The callback posts a refresh so the attendance count updates after a
                // confirmation.
                contenido.item(Ui.button(activity, "Confirmar asistencia de una persona") { asistencia(asamblea) { contenido.post { actualizar(asamblea) } } })
                // Attendees are joined with blank lines, one name, house and confirmation time per
                // entry.
                contenido.item(Ui.button(activity, "Ver lista de asistencia", true) { tarea("Consultando asistentes…", { repo.asistentes(asamblea) }) { filas -> val texto = if (filas.isEmpty()) "Todavía no hay asistencias confirmadas." else filas.joinToString("\n\n") { "${it.texto("nombre")} · CASA ${it.texto("numero_casa")}\n${fecha(it.texto("confirmado_utc"))}" }; AlertDialog.Builder(activity).setTitle("Asistencias confirmadas").setMessage(texto).setPositiveButton("Entendido", null).show() } })
            }
            // A direct call is fine here because it comes from a click, not from inside a fin
            // callback.
            contenido.item(Ui.button(activity, "Actualizar resultados", true) { actualizar(asamblea) })
        }
        // The first load is posted to run after show.
        dialogo.setContentView(root); dialogo.show(); dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); contenido.post { actualizar(id) }
    } }

    private fun asistencia(asamblea: Long, fin: () -> Unit) { with(Ui) {
        val dialogo = Dialog(activity); val root = preparar(dialogo, "Confirmar asistencia")
        val buscar = Ui.input(activity, "Buscar persona o casa"); val resultados = Ui.col(activity)
        // Each search sends the field's current text.
        fun buscarPersonas() = tarea("Buscando personas…", { repo.personas(buscar.text.toString()) }) { filas ->
            resultados.removeAllViews()
            filas.forEach { persona ->
                val tarjeta = Ui.card(activity)
                tarjeta.item(Ui.text(activity, persona.texto("nombre"), 20f, Ui.dark, true))
                tarjeta.item(Ui.text(activity, "CASA ${persona.texto("numero_casa")} · ${persona.texto("tipo")}"))
                tarjeta.item(
                    Ui.button(activity, "Confirmar que asistió", true) {
                        DialogoTarjetas(activity).setTitle("${persona.texto("nombre")} · CASA ${persona.texto("numero_casa")}\n¿Confirmas que esta persona asistió?")
                            .let { confirmar -> confirmar.opcionesTarjetas(arrayOf("Confirmar asistencia", "Volver")) { _, posicion ->
                                if (posicion == 0) tarea("Guardando asistencia…", { repo.asistir(asamblea, persona) }) { Toast.makeText(activity, "Asistencia confirmada", Toast.LENGTH_LONG).show(); dialogo.dismiss(); fin() }
                            }.show() }
                    }
                )
                resultados.item(tarjeta)
            }
            // Appended after the empty loop, so it is the only entry for no matches.
            if (filas.isEmpty()) resultados.item(Ui.text(activity, "No hay coincidencias."))
        }
        root.item(buscar); root.item(Ui.button(activity, "Buscar", true) { buscarPersonas() }); root.item(Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        root.addView(ScrollView(activity).also { it.addView(resultados) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The first search runs with whatever the field holds when the posted action executes.
        dialogo.setContentView(root); dialogo.show(); dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); root.post { buscarPersonas() }
    } }
}
