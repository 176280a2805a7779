/*
 * Builds the emergency block of the home screen inside a given container and keeps it up to date.
 * `montar` prepares an `EmergenciasRepo`, then paints the data it was handed or fetches it with
 * `acceder` and `panel`. Its local `pintar` rebuilds the help card with the SOS button, the coto
 * notices and the admin publish button, and later repaints reuse `pintar` with fresh `panel` data.
 * The closure state `ocupado`, together with any panic button still held down, holds back repaints
 * while an SOS is in progress. The remaining functions open the settings, emergency list, history
 * and publish dialogs, and `montarPintar` clears a block and re-enters `montar` with data already
 * loaded.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mx.com.belvera.shared.Usuario
import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import java.util.UUID
import kotlin.jvm.internal.Ref

object EmergenciasInicio {
    /** Coordina la tarjeta de ayuda de Inicio, avisos del coto y ajustes. */
    fun montar(a: ComponentActivity, body: LinearLayout, cfg: ConexionMovil, coto: Long, u: Usuario, inicio: JSONObject? = null) {
        // If preparing the repository throws or yields null, nothing is added to `body` and the
        // block simply stays absent.
        val r = runCatching { EmergenciasRepo.preparar(a, cfg, coto, u) }.getOrNull() ?: return
        val layout = Ui.col(a)
        // The column is attached to `body` before any data arrives, and every later paint clears
        // and refills only this column, so the slot it holds in `body` never changes.
        Ui.item(body, layout, 8)
        val oculto = a.getSharedPreferences("cotos_avisos_inicio", Context.MODE_PRIVATE)
        // Set to true from the moment an SOS is sent until the server answers, and `pintar`
        // refuses to run while it is true.
        var ocupado = false

        // No se repinta mientras el usuario mantiene presionado algún botón de pánico.
        fun presion(vista: View): Boolean =
            if (vista is BotonPanico) vista.presionActiva
            else vista is ViewGroup && (0 until vista.childCount).any { presion(vista.getChildAt(it)) }

        fun pintar(d: JSONObject) {
            // A skipped repaint is dropped rather than queued, so this view keeps its old content
            // until the next call to `pintar`.
            if (ocupado || presion(layout)) return
            layout.removeAllViews()
            // When `participa` is false or missing, no help card is drawn, but the notices and the
            // admin button below are still painted.
            if (d.optBoolean("participa", false)) {
                val tarjeta = Ui.card(a)
                tarjeta.addView(Ui.text(a, "Emergencia · Ayuda de mi comunidad", 17f, Ui.dark, true))
                val casas = d.optJSONArray("casas")?.let { array ->
                    (0 until array.length()).map { array.getJSONObject(it) }
                }.orEmpty()
                // An ADMIN always gets 0. Anyone else gets the id only when exactly one house is
                // listed: with `[{id:7}]` the value is 7, while with two houses or none it is null
                // and the panic button starts disabled.
                var casaId = if (u.tipo == "ADMIN") 0L else casas.singleOrNull()?.getLong("id")
                // Read on every paint, so a repaint after the SOS time changes shows the new
                // number of seconds.
                val segundos = TiempoPanico.segundos(a)
                val nota = Ui.text(
                    a,
                    "Mantén SOS $segundos segundos. Suelta para cancelar.",
                    13f,
                    Ui.muted
                )
                // Declared `lateinit` because the button's own callback refers to `panico` before
                // the assignment below completes.
                lateinit var panico: BotonPanico
                val fila = Ui.row(a).apply {
                    // `casaId` is read when the callback runs, not when it is built, so a house
                    // chosen later in the dialog is the one that gets registered.
                    panico = BotonPanico(a) {
                        val id = casaId
                        if (id == null) return@BotonPanico
                        ocupado = true
                        nota.text = "Registrando emergencia…"
                        a.lifecycleScope.launch {
                            runCatching { r.registrar(id) }.onSuccess {
                                Toast.makeText(a, "Ayuda solicitada.", Toast.LENGTH_LONG).show()
                                // Quien la activó entra a la emergencia (chat, ubicación, cierre).
                                EmergenciaActivity.abrir(a, coto, it.getString("id"))
                            }.onFailure {
                                // On failure no emergency screen opens; the note keeps the
                                // "Registrando" text until the next repaint.
                                Toast.makeText(a, it.mensaje(), Toast.LENGTH_LONG).show()
                            }
                            // Cleared on both success and failure so later repaints and presses
                            // are allowed again. No repaint is triggered here.
                            ocupado = false
                            panico.enviando = false
                        }
                    }.also { it.isEnabled = casaId != null }
                    // The panic button is a fixed 148 by 148 dp square, and the text column takes
                    // the rest of the row width.
                    addView(panico, LinearLayout.LayoutParams(Ui.dp(a, 148), Ui.dp(a, 148)))
                    val textos = Ui.col(a).apply {
                        addView(nota)
                        val casaBoton = Ui.button(
                            a,
                            if (u.tipo == "ADMIN") "Administración" else casaId?.let {
                                "Casa ${casas.single().optString("numero_casa")}"
                            } ?: "Elegir mi casa",
                            true
                        ) {}
                        casaBoton.textSize = 13f
                        casaBoton.setOnClickListener {
                            if (casas.isNotEmpty()) {
                                // Choosing a house updates the `casaId` captured by the panic
                                // callback and enables the button, with no repaint needed.
                                DialogoTarjetas(a).setTitle("Casa que solicita ayuda").opcionesTarjetas(
                                    casas.map { "Casa ${it.optString("numero_casa")}" }.toTypedArray()
                                ) { _, indice ->
                                    casaId = casas[indice].getLong("id")
                                    casaBoton.text = "Casa ${casas[indice].optString("numero_casa")}"
                                    panico.isEnabled = true
                                }.show()
                            }
                        }
                        // The house button is shown only when more than one house exists; with one
                        // house it is preselected, and with none it cannot be chosen here.
                        if (casas.size > 1) Ui.item(this, casaBoton, 8)
                        Ui.item(this, Ui.text(a, "Sólo para emergencias reales.", 12f, Ui.muted), 6)
                    }
                    addView(textos, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(a, 8) })
                }
                Ui.item(tarjeta, fila, 4)
                val acciones = Ui.row(a)
                // Counts every entry in `emergencias` without filtering by state, so three entries
                // give the label "Emergencias (3)", and a missing or empty array gives just
                // "Emergencias".
                val abiertas = d.optJSONArray("emergencias")?.length() ?: 0
                val emergencias = Ui.button(
                    a,
                    "Emergencias${if (abiertas > 0) " (${d.optJSONArray("emergencias")!!.length()})" else ""}",
                    true
                ) { menuEmergencias(a, r) }
                emergencias.textSize = 14f
                acciones.addView(emergencias, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Repaints with the same `d`, which is already in memory. `ajustes` forwards this
                // callback only to the SOS time option, so only that change refreshes the note.
                val ajustes = Ui.button(a, "Ajustes", true) { ajustes(a, coto) { pintar(d) } }
                ajustes.textSize = 14f
                acciones.addView(ajustes, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(a, 6) })
                Ui.item(tarjeta, acciones, 6)
                Ui.item(layout, tarjeta, 0)
            }

            val eventos = d.optJSONArray("eventos")
            if (eventos != null && eventos.length() > 0) {
                val avisos = Ui.card(a)
                val cabecera = Ui.row(a)
                cabecera.addView(
                    Ui.text(a, "Avisos del coto · ${eventos.length()}", 17f, Ui.dark, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                // The collapsed state is stored per connection and coto under
                // `ocultos:<cfg.id>:<coto>`, so it survives repaints and restarts.
                val oculta = oculto.getBoolean("ocultos:${cfg.id}:$coto", false)
                val boton = Ui.button(a, if (oculta) "Mostrar" else "Ocultar", true) {}
                boton.textSize = 13f
                cabecera.addView(boton)
                avisos.addView(cabecera)
                val cuerpo = Ui.col(a).apply { visibility = if (oculta) View.GONE else View.VISIBLE }
                for (i in 0 until eventos.length()) {
                    val evento = eventos.getJSONObject(i)
                    Ui.item(cuerpo, Ui.text(a, evento.optString("titulo"), 17f, Ui.ink, true), 10)
                    Ui.item(cuerpo, Ui.text(a, evento.optString("detalle"), 15f), 5)
                    if (d.optBoolean("admin")) {
                        Ui.item(cuerpo, Ui.button(a, "Retirar aviso", true) {
                            DialogoTarjetas(a).setTitle("Retirar aviso")
                                .setMessage("Dejará de mostrarse en Inicio.")
                                .setPositiveButton("Retirar") { _, _ ->
                                    a.lifecycleScope.launch {
                                        // Hides the notice on the server, then fetches the panel
                                        // again so the repaint no longer shows it. If either call
                                        // throws, only a toast is shown.
                                        runCatching { r.ocultar(evento); r.panel() }.onSuccess { pintar(it) }
                                            .onFailure { Toast.makeText(a, it.mensaje(), Toast.LENGTH_LONG).show() }
                                    }
                                }
                                .setNegativeButton("Volver", null)
                                .show()
                        }, 5)
                    }
                }
                avisos.addView(cuerpo)
                boton.setOnClickListener {
                    // The toggle works from the view's current visibility rather than the stored
                    // value, then writes the new state back.
                    val ocultar = cuerpo.visibility == View.VISIBLE
                    cuerpo.visibility = if (ocultar) View.GONE else View.VISIBLE
                    boton.text = if (ocultar) "Mostrar" else "Ocultar"
                    oculto.edit().putBoolean("ocultos:${cfg.id}:$coto", ocultar).apply()
                }
                Ui.item(layout, avisos, 10)
            }

            // The publish button depends only on the user type, so an ADMIN sees it even when
            // `participa` is false.
            if (u.tipo == "ADMIN") {
                Ui.item(layout, Ui.button(a, "＋ Publicar aviso del coto", true) {
                    publicar(a, r) {
                        a.lifecycleScope.launch {
                            // A failed reload is silently ignored and the block keeps its current
                            // content.
                            runCatching { r.panel() }.onSuccess { pintar(it) }
                        }
                    }
                }, 8)
            }
        }
        // Con los datos ya cargados (montarPintar) se pinta sin volver a consultar.
        if (inicio != null) return pintar(inicio)
        // This is the first load when no data was passed. An error is shown as muted text inside
        // the block, and nothing else is drawn.
        a.lifecycleScope.launch {
            runCatching { r.acceder(); r.panel() }.onSuccess { pintar(it) }
                .onFailure { Ui.item(layout, Ui.text(a, it.mensaje(), 13f, Ui.muted), 4) }
        }
    }

    /**
     * Repinta bloque con montar y los datos de inicio ya cargados (emergenciasMontar,
     * cargarYPintarEmergencia, retirarAvisoYRepintar).
     */
    fun montarPintar(enviando: Ref.BooleanRef, bloque: LinearLayout, activity: ComponentActivity, usuario: Usuario,
                     preferences: SharedPreferences, movil: ConexionMovil, coto: Long, repo: EmergenciasRepo, inicio: JSONObject) {
        // Como en pintar, no se repinta mientras se envía un SOS.
        if (enviando.element) return
        // Clearing the block first stops the new column from `montar` from piling up beside the
        // old one. Because `inicio` is passed, `montar` paints right away without a network call.
        bloque.removeAllViews()
        montar(activity, bloque, movil, coto, usuario, inicio)
    }

    /** Selector de casa de ElegirCasaPanico: la casa elegida queda en el tag del botón. */
    fun elegirCasa(casas: List<JSONObject>, activity: ComponentActivity, temporizador: Ref.ObjectRef<Timer>, casaBoton: Button, panico: BotonPanico, v: View?) {
        // With an empty list no dialog opens and the button stays as it is.
        if (casas.isEmpty()) return
        DialogoTarjetas(activity).setTitle("Casa que solicita ayuda").opcionesTarjetas(
            casas.map { "Casa ${it.optString("numero_casa")}" }.toTypedArray()
        ) { _, i ->
            casaBoton.tag = casas[i].getLong("id")
            // The chosen id lives in `casaBoton.tag`, not in a variable, so whoever reads the
            // choice must read the tag.
            casaBoton.text = "Casa ${casas[i].optString("numero_casa")}"
            panico.isEnabled = true
        }.show()
    }

    /** "Retirar aviso" de ConfirmarRetiroAviso: confirma y retira con RetirarAviso. */
    fun confirmarRetiroAviso(activity: ComponentActivity, coto: Long, evento: JSONObject, enviando: Ref.BooleanRef, bloque: LinearLayout,
                             usuario: Usuario, prefs: SharedPreferences, cfg: ConexionMovil, repo: EmergenciasRepo): Any? =
        DialogoTarjetas(activity).setTitle("Retirar aviso").setMessage("Dejará de mostrarse en Inicio.")
            .setPositiveButton("Retirar") { _, _ ->
                RetirarAviso(activity, repo, evento, enviando, bloque, usuario, prefs, cfg, coto).invoke()
            }
            .setNegativeButton("Volver", null).show()

    /** Retira el aviso y repinta (retirarAvisoYRepintar). */
    fun retirarAviso(activity: ComponentActivity, repo: EmergenciasRepo, evento: JSONObject, enviando: Ref.BooleanRef, bloque: LinearLayout,
                     usuario: Usuario, prefs: SharedPreferences, cfg: ConexionMovil, coto: Long): Any? =
        activity.lifecycleScope.launch { retirarAvisoYRepintar(activity, repo, evento, enviando, bloque, usuario, prefs, cfg, coto) }

    /** Menú de ajustes de emergencias: participación, avisos, ubicación y tiempo de SOS. */
    fun ajustes(
        a: ComponentActivity,
        coto: Long,
        alCambiar: () -> Unit = {}
    ) {
        // The list order matches the `when` branches below, index 0 through 3.
        val opciones = mutableListOf(
            "Participar en emergencias",
            "Sonido y pantalla completa",
            "Ubicación",
            "Tiempo para activar SOS"
        )
        DialogoTarjetas(a).setTitle("Emergencias").opcionesTarjetas(
            opciones.toTypedArray()
        ) { _, opcion ->
            when (opcion) {
                0 -> PreferenciasEmergencia.mostrar(a, coto) {}
                1 -> EmergenciaAvisos.configurar(a)
                // Without fine location permission, it requests both fine and coarse with request
                // code 8801. Once the permission is granted, it opens the system location settings
                // instead.
                2 -> if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        a,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        8801
                    )
                } else a.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                // This is the only option that receives `alCambiar`, so the other settings never
                // notify the caller.
                3 -> TiempoPanico.elegir(a, alCambiar)
            }
        }.show()
    }

    /** Menú para elegir entre emergencias activas e historial. */
    fun menuEmergencias(a: ComponentActivity, r: EmergenciasRepo) {
        // Index 0 shows only ABIERTA entries and index 1 shows only non-ABIERTA ones. The full list
        // (activas = null) is not reachable from this menu.
        DialogoTarjetas(a).setTitle("Emergencias").opcionesTarjetas(
            arrayOf("Emergencias activas", "Historial de emergencias")
        ) { _, opcion ->
            historial(a, r, opcion == 0)
        }.show()
    }

    /** Muestra las emergencias activas o el historial del coto. */
    fun historial(a: ComponentActivity, r: EmergenciasRepo, activas: Boolean? = null) {
        a.lifecycleScope.launch {
            // Passes `incluir = true`, unlike the panel load in `montar`, so the response carries
            // the emergency list that is filtered below.
            runCatching { r.acceder(incluir = true) }.onSuccess { d ->
                val texto = StringBuilder()
                fun escribir(array: JSONArray?) {
                    val items = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
                        .filter { activas == null || it.optString("estado") == "ABIERTA" == activas }
                    for (p in items) {
                        // A blank line goes before every entry except the first, and the separator
                        // test relies on `texto` being empty only before the first append.
                        texto.append(if (texto.isNotEmpty()) "\n\n" else "")
                            .append("${if (p.optString("estado") == "ABIERTA") "OPEN " else "OK "}Casa ${p.optString("numero")}\n")
                            .append("${p.optString("creada")}\n")
                            .append("${p.optString("autor")}\n${p.optString("ubicacion")}")
                        // Skips the line when the value is the literal text "null", which is what
                        // org.json's `optString` returns for a JSON null.
                        p.optString("atendida").takeIf { it != "null" }?.let {
                            texto.append("\nAtendida: $it")
                        }
                    }
                }
                // Only `false` gets the history wording. Both `true` and `null` fall back to the
                // "no active emergencies" text.
                val mensajeVacio =
                    if (activas == false) "No hay historial." else "No hay emergencias activas."
                escribir(d.optJSONArray("emergencias"))
                AlertDialog.Builder(a).setTitle(
                    if (activas == null) "Historial del coto" else if (activas) "Emergencias activas" else "Historial de emergencias"
                )
                    .setMessage(texto.ifEmpty { mensajeVacio }.toString())
                    .setPositiveButton("OK", null).show()
            }.onFailure { Toast.makeText(a, it.mensaje(), Toast.LENGTH_LONG).show() }
        }
    }

    /** Formulario para que el administrador publique un aviso para todo el coto. */
    private fun publicar(a: ComponentActivity, r: EmergenciasRepo, ok: () -> Unit) {
        val formulario = Ui.col(a)
        val titulo = Ui.input(a, "Ejemplo: Hoy hay posada")
        val detalle = Ui.input(a, "Detalles del aviso").apply { isSingleLine = false; minLines = 3 }
        // Starts at 24 hours, and the value must lie between 1 and 720 when published.
        val horas = Ui.input(a, "Duración en horas", true).apply { setText("24") }
        formulario.addView(titulo); formulario.addView(detalle); formulario.addView(horas)
        // Clave única del aviso generada al abrir el formulario.
        val clave = UUID.randomUUID().toString().replace("-", "")
        // The positive button has a null listener here; it is wired in the show listener below.
        val dialog = DialogoTarjetas(a).setTitle("Aviso para todo el coto").setView(formulario)
            .setNegativeButton("Volver", null).setPositiveButton("Publicar", null).create()
        // Setting the listener on the shown button replaces AlertDialog's default click handling,
        // which would dismiss the dialog. This lets invalid input keep the form open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val duracion = horas.text.toString().toIntOrNull()
                // Blank text, a non-number, 0 or 721 are all rejected with the same toast, and the
                // form stays open for correction.
                if (titulo.text.isNullOrBlank() || detalle.text.isNullOrBlank() || duracion == null || duracion !in 1..720) {
                    Toast.makeText(a, "Completa título, detalles y duración de 1 a 720 horas.", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // Disabled before the coroutine starts so a second tap cannot send another request
                // while this one runs. `clave` is fixed for this form, so any resubmission from it
                // reuses the same key.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                a.lifecycleScope.launch {
                    // Receives the dialog, the `ok` callback and the validated fields. In
                    // `montar`, `ok` reloads the panel and repaints the block.
                    publicarYCerrar(dialog, ok, a, r, clave, titulo, detalle, duracion)
                }
            }
        }
        dialog.show()
    }

}
