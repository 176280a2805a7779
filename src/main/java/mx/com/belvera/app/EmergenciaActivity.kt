/*
 * Shows one community emergency for the coto and 32-character id passed in the launch intent, and
 * keeps it current by polling the repository every four seconds while the screen is resumed. Each
 * refresh goes through cargar, which redraws the status line, the map, the buttons and the chat,
 * and can start the one-shot alarm sound. Sending a message, finishing the emergency and sharing a
 * location each call the repository on the IO dispatcher and then call cargar. The lectura flag
 * keeps two refreshes from running at once, and ultimo ensures each chat message is appended only
 * once. The `actual` field holds the last emergency received, and it decides whether sending,
 * sharing and the back dialog act as open or closed.
 */
package mx.com.belvera.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class EmergenciaActivity : ComponentActivity() {
    /**
     * Assigned only when onCreate's validation passes; onResume checks isInitialized so a bad
     * launch never starts polling.
     */
    private lateinit var repo: EmergenciasRepo
    private lateinit var id: String
    /**
     * Highest message secuencia already drawn, sent to detalle as a cursor. Starting at 0 means
     * every message with a positive sequence is appended on the first load.
     */
    private var ultimo = 0L
    /**
     * Client message id reused while the same text is retried, so a resend after an unconfirmed
     * send carries the id of the first try.
     */
    private var idMensaje: String? = null
    /**
     * Text that idMensaje belongs to; editing the text before retrying makes enviar generate a
     * fresh id.
     */
    private var textoPendiente = ""
    /**
     * Set while a send is pending so cargar's polling does not re-enable the input mid-send.
     */
    private var envioEnCurso = false
    /**
     * Makes the automatic location request for the author happen once per activity instance, not
     * on every poll.
     */
    private var ubicacionPedida = false
    /**
     * Last emergency object from detalle, null until the first successful load; null compares
     * unequal to "ABIERTA", so nothing is treated as open before then.
     */
    private var actual: JSONObject? = null
    private var alarma: MediaPlayer? = null
    /**
     * Main-looper handler for the 15 s alarm cutoff and the 30 s location timeout; onDestroy
     * clears all its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var entrada: EditText
    private lateinit var mapa: Button
    private lateinit var mapaWeb: WebView
    /**
     * Last "lat,lon" loaded into the WebView, so the map page reloads only when the position
     * changes, not on every poll.
     */
    private var posicionMapa = ""
    private lateinit var estado: TextView
    private lateinit var mensajes: LinearLayout
    private lateinit var enviar: Button
    private lateinit var cerrar: Button
    private lateinit var ubicacion: Button
    private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView
    /**
     * Polling job started in onResume and cancelled in onPause.
     */
    private var hilo: Job? = null
    /**
     * Reentrancy guard: a cargar call made while another is reading returns at once.
     */
    private var lectura = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.statusBarColor = Color.rgb(150, 10, 30)
        // On API 27 and above the alert can appear over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // A missing extra gives 0, which fails the require check further down.
        val coto = intent.getLongExtra("coto", 0)
        id = intent.getStringExtra("emergencia").orEmpty()
        root = Ui.col(this).apply {
            setPadding(Ui.dp(this@EmergenciaActivity, 12), Ui.dp(this@EmergenciaActivity, 10),
                Ui.dp(this@EmergenciaActivity, 12), Ui.dp(this@EmergenciaActivity, 10))
            setBackgroundColor(Ui.bg)
        }
        // The 3 dp padding lets the frame's colour show as a border around root.
        val acento = FrameLayout(this).apply {
            setBackgroundColor(Ui.green)
            setPadding(Ui.dp(this@EmergenciaActivity, 3), Ui.dp(this@EmergenciaActivity, 3),
                Ui.dp(this@EmergenciaActivity, 3), Ui.dp(this@EmergenciaActivity, 3))
            addView(root)
        }
        setContentView(acento)
        PantallaSegura.aplicar(window, acento)
        root.addView(Ui.row(this).apply {
            addView(Ui.text(this@EmergenciaActivity, "🚨 Emergencia", 21f, Color.rgb(160, 15, 35), true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.button(this@EmergenciaActivity, "Regresar", true) { regresar() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        val contenido = Ui.col(this)
        scroll = ScrollView(this).apply { isFillViewport = false; addView(contenido) }
        // The scroll area takes the leftover height (weight 1), so the input row added later stays
        // pinned at the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        estado = Ui.text(this, "Consultando alerta…", 15f)
        contenido.addView(estado)
        // File and content access are off and mixed content is refused; the view stays hidden
        // until mostrarMapa gets finite coordinates.
        mapaWeb = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            visibility = View.GONE
            webViewClient = WebViewClient()
        }
        contenido.addView(mapaWeb, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 160)).apply {
            topMargin = Ui.dp(this@EmergenciaActivity, 10) })
        mapa = Ui.button(this, "📍 Ubicación pendiente", true) {
            // Does nothing before the first load or without coordinates; runCatching swallows any
            // failure to start the viewer, such as when no activity handles the intent.
            actual?.takeIf { !it.isNull("latitud") && !it.isNull("longitud") }?.let { e ->
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/maps?q=${e.getString("latitud")},${e.getString("longitud")}")))
                }
            }
        }
        contenido.addView(mapa)
        contenido.addView(Ui.row(this).apply {
            // Hidden until cargar sees an open emergency and the es_autor flag.
            ubicacion = Ui.button(this@EmergenciaActivity, "Actualizar mi ubicación", true) { solicitarGps() }
            addView(ubicacion, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            ubicacion.visibility = View.GONE
            // Hidden until cargar sees puede_cerrar from the server.
            cerrar = Ui.button(this@EmergenciaActivity, "Finalizar emergencia", true) { confirmarCierre() }
            addView(cerrar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { leftMargin = Ui.dp(this@EmergenciaActivity, 6) })
            cerrar.visibility = View.GONE
        })
        // Silencio local: sólo afecta al sonido de este teléfono; la alerta sigue vigente.
        contenido.addView(Ui.button(this, "Silenciar en este teléfono", true) {
            // Stops the sound and calls EmergenciaAvisos.cancelar for this id; before the first
            // load `actual` is null, so the shorter toast appears.
            detenerSirena()
            EmergenciaAvisos.cancelar(this, id)
            Toast.makeText(this,
                if (actual?.optString("estado") == "ABIERTA") "Sonido detenido. La emergencia sigue activa."
                else "Sonido detenido.", Toast.LENGTH_LONG).show()
        })
        contenido.addView(Ui.text(this, "Chat de la comunidad", 16f, Ui.dark, true))
        mensajes = Ui.col(this)
        contenido.addView(mensajes)
        root.addView(Ui.row(this).apply {
            entrada = Ui.input(this@EmergenciaActivity, "Escribe al grupo…").apply {
                isSingleLine = false
                minLines = 1
                maxLines = 3
                maxHeight = Ui.dp(this@EmergenciaActivity, 115)
            }
            enviar = Ui.button(this@EmergenciaActivity, "Enviar") { enviar() }
            addView(entrada, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(enviar, LinearLayout.LayoutParams(Ui.dp(this@EmergenciaActivity, 88),
                LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { leftMargin = Ui.dp(this@EmergenciaActivity, 6) })
        })
        // Routes the system back gesture through the same confirmation as the Regresar button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = regresar()
        })
        try {
            // The id must be exactly 32 lowercase hex characters and coto positive; on failure the
            // exception message goes to the status line, sending is disabled and repo stays unset.
            require(coto > 0 && Regex("[a-f0-9]{32}").matches(id))
            repo = EmergenciasRepo.desde(this, coto)
        } catch (e: Exception) {
            estado.text = e.message
            enviar.isEnabled = false
        }
    }

    // Retroceder no cierra la alerta. Finalizar siempre debe ser una decisión explícita.
    private fun regresar() {
        // Only a closed emergency exits directly; an unloaded or open one gets the dialog.
        if (actual?.optString("estado") == "CERRADA") { finish(); return }
        // Option index 0 exits and 1 just dismisses. Index 2 exists only when the finish button is
        // visible, so it can only be picked by someone allowed to close.
        val opciones = mutableListOf("Salir al menú sin finalizar", "Permanecer en el chat")
        if (cerrar.visibility == View.VISIBLE)
            opciones += "Finalizar emergencia"
        DialogoTarjetas(this)
            .setTitle("La emergencia sigue activa")
            .setMessage("Regresar al menú no la cancela. Puedes continuar o finalizarla si ya no necesitas mantenerla abierta.")
            .opcionesTarjetas(opciones.toTypedArray()) { _, indice ->
                if (indice == 0) finish() else if (indice == 2) confirmarCierre()
            }.show()
    }

    /**
     * Builds the finish dialog with an optional reason. On success it stops the alarm, dismisses
     * the dialog and calls cargar to show the closed state. On failure it re-enables the button
     * and shows the error.
     */
    private fun confirmarCierre() {
        val motivo = Ui.input(this, "Motivo (opcional)").apply {
            isSingleLine = false
            maxLines = 3
        }
        val dialogo = Dialog(this)
        dialogo.setContentView(Ui.card(this).apply {
            addView(Ui.text(this@EmergenciaActivity, "Finalizar emergencia", 21f,
                Ui.dark, true))
            addView(Ui.text(this@EmergenciaActivity,
                "Se avisará del cierre y el chat quedará archivado.", 15f))
            addView(motivo)
            // Created with an empty action because its real listener needs a reference to the
            // button itself, attached below.
            val cerrarAhora = Ui.button(this@EmergenciaActivity, "Finalizar y archivar") {}
            addView(cerrarAhora)
            addView(Ui.button(this@EmergenciaActivity, "Seguir en la emergencia", true) {
                dialogo.dismiss()
            })
            cerrarAhora.setOnClickListener {
                // Disabled on tap so a second tap cannot send a second close while the first is
                // pending.
                cerrarAhora.isEnabled = false
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // The reason is trimmed and may be empty.
                            repo.cerrar(this@EmergenciaActivity.id, motivo.text.toString().trim())
                        }
                        detenerSirena()
                        dialogo.dismiss()
                        Toast.makeText(this@EmergenciaActivity,
                            "Emergencia finalizada y conversación archivada.", Toast.LENGTH_LONG).show()
                        // If a poll is already reading, this returns at once and the next poll
                        // shows the closed state.
                        cargar()
                    } catch (e: Exception) {
                        cerrarAhora.isEnabled = true
                        DialogoTarjetas(this@EmergenciaActivity)
                            .setTitle("No se pudo finalizar")
                            .setMessage(e.message ?: "Revisa la conexión y vuelve a intentarlo.")
                            .setPositiveButton("Entendido", null).show()
                    }
                }
            }
        })
        dialogo.show()
        // Sized after show, at 94% of the screen width; e.g. a 1080 px wide screen gives 1015 px.
        dialogo.window?.setLayout((resources.displayMetrics.widthPixels * 0.94).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        PantallaSegura.dialogo(dialogo)
    }

    /**
     * Returns if a player already exists, so repeated calls never layer sounds. The alarm usage
     * plays through the alarm stream, looped, and any setup failure is swallowed so loading
     * continues.
     */
    private fun sirena() {
        if (alarma != null) return
        runCatching {
            alarma = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                val sonido = resources.openRawResourceFd(R.raw.sirena_coto)
                setDataSource(sonido.fileDescriptor, sonido.startOffset, sonido.length)
                sonido.close()
                isLooping = true
                prepare()
                start()
            }
            // Caps the looping sound at 15 seconds even if nobody silences it.
            handler.postDelayed({ detenerSirena() }, 15_000L)
        }
    }

    private fun detenerSirena() {
        // stop is wrapped because a player not in a started or prepared state throws on stop;
        // release always runs, and with no player this is a no-op.
        alarma?.let { runCatching { it.stop() }; it.release() }
        alarma = null
    }

    /**
     * Null coordinates hide the map. Non-finite values return early and leave the view as it was.
     */
    private fun mostrarMapa(e: JSONObject) {
        if (e.isNull("latitud") || e.isNull("longitud")) {
            mapaWeb.visibility = View.GONE
            return
        }
        val la = e.optDouble("latitud"); val lo = e.optDouble("longitud")
        if (la.isInfinite() || la.isNaN() || lo.isInfinite() || lo.isNaN()) return
        val pos = "$la,$lo"
        // Shown before the same-position check, so a map reappears without reloading the page.
        mapaWeb.visibility = View.VISIBLE
        if (pos == posicionMapa) return
        posicionMapa = pos
        // Box half-size in degrees, clamped to ±180 longitude and ±85 latitude. E.g. la 20.5, lo
        // -103.4 gives about "-103.403,20.497,-103.397,20.503" (minLon,minLat,maxLon,maxLat) with
        // marker "20.5,-103.4".
        val o = 0.003
        val caja = "${(lo - o).coerceAtLeast(-180.0)},${(la - o).coerceAtLeast(-85.0)}," +
            "${(lo + o).coerceAtMost(180.0)},${(la + o).coerceAtMost(85.0)}"
        mapaWeb.loadUrl("https://www.openstreetmap.org/export/embed.html?bbox=${Uri.encode(caja)}" +
            "&layer=mapnik&marker=${Uri.encode(pos)}")
    }

    override fun onResume() {
        super.onResume()
        // Published in the companion so other code can reach the screen that is in front.
        actualActivity = this
        if (!this::repo.isInitialized) return
        hilo = lifecycleScope.launch {
            // Refreshes immediately on resume, then every 4 s until the job is cancelled.
            while (isActive) { cargar(); delay(4_000) }
        }
    }

    override fun onPause() {
        hilo?.cancel()
        // Cleared only if still this instance, so a newer instance that already resumed is not
        // unset.
        if (actualActivity === this) actualActivity = null
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the player and the WebView, drops pending handler callbacks (alarm cutoff,
        // location timeout) and unregisters any location listener.
        detenerSirena(); mapaWeb.destroy(); handler.removeCallbacksAndMessages(null)
        escucha?.let { runCatching { gestor?.removeUpdates(it) } }
        super.onDestroy()
    }

    private var gestor: LocationManager? = null
    private var escucha: LocationListener? = null

    /**
     * Fetches the emergency and new messages after ultimo, then updates status text, buttons, map
     * label and chat. It also triggers the author's one-time location request and the launch
     * alarm, and handles closing.
     */
    private suspend fun cargar() {
        if (lectura) return
        lectura = true
        try {
            val r = withContext(Dispatchers.IO) { repo.detalle(id, ultimo) }
            val e = r.getJSONObject("emergencia")
            actual = e
            mostrarMapa(e)
            val abierta = e.optString("estado") == "ABIERTA"
            // Un cierre automático y uno intencional se explican distinto.
            val estadoTexto = when {
                abierta -> "Solicita ayuda · conversación de toda la comunidad"
                e.optString("cierre_tipo") == "SISTEMA" ->
                    "Archivada por tiempo · atención no confirmada"
                else -> "Emergencia finalizada" +
                    if (e.optString("motivo_cierre").isBlank()) ""
                    else " · ${e.optString("motivo_cierre")}"
            }
            estado.text = "Casa ${e.optString("casa")} · ${e.optString("autor_nombre")}\n$estadoTexto"
            cerrar.visibility = if (r.optBoolean("puede_cerrar"))
                View.VISIBLE else View.GONE
            ubicacion.visibility = if (abierta && r.optBoolean("es_autor"))
                View.VISIBLE else View.GONE
            entrada.isEnabled = abierta && !envioEnCurso
            enviar.isEnabled = abierta && !envioEnCurso
            entrada.visibility = if (abierta) View.VISIBLE else View.GONE
            enviar.visibility = entrada.visibility
            mapa.text = if (!e.isNull("latitud") && !e.isNull("longitud")) {
                // A missing precision_m gives NaN from optDouble, which toInt turns into 0, so the
                // label then reads "0 m".
                val precision = e.optDouble("precision_m").toInt()
                "📍 Ver ubicación · precisión aproximada: $precision m · ${EmergenciasHora.local(e.optString("ubicacion_utc"))}"
            } else {
                "📍 Ubicación pendiente · casa de referencia: ${e.optString("casa")}"
            }
            mapa.isEnabled = !e.isNull("latitud") && !e.isNull("longitud")
            // Sin permiso de lectura sólo se muestra el aviso de conversación archivada.
            if (!r.optBoolean("lectura")) {
                mensajes.removeAllViews()
                mensajes.addView(Ui.text(this,
                    "La conversación está archivada para administración y quien activó la alerta.", 16f))
                // Returning here also skips the author's location request and the alarm steps
                // below; finally still resets lectura.
                return
            }
            val lista = r.getJSONArray("mensajes")
            for (i in 0 until lista.length()) {
                val m = lista.getJSONObject(i)
                // A message without secuencia throws, and the whole refresh is reported as a
                // connection problem.
                val sec = m.getLong("secuencia")
                // Skips anything at or below the cursor. E.g. ultimo 5 and sequences [5, 6, 7]
                // append 6 and 7 and leave ultimo at 7.
                if (sec <= ultimo) continue
                ultimo = sec
                mensajes.addView(Ui.card(this).apply {
                    addView(Ui.text(this@EmergenciaActivity,
                        "${m.optString("autor_nombre")} · Casa ${m.optString("casa")}", 14f, Ui.green, true))
                    addView(Ui.text(this@EmergenciaActivity, m.optString("texto"), 17f))
                    addView(Ui.text(this@EmergenciaActivity, EmergenciasHora.local(m.optString("creado_utc")),
                        11f, Ui.muted))
                })
            }
            // Posted so the scroll happens after the new cards are laid out; it runs whenever the
            // list is non-empty, even if every item was skipped.
            if (lista.length() > 0) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
            if (r.optBoolean("es_autor") && abierta && !ubicacionPedida) {
                ubicacionPedida = true
                solicitarGps()
            }
            // La emisora no necesita avisarse a sí misma.
            if (r.optBoolean("es_autor")) {
                // The flag is cleared on the intent itself so no later poll can start the alarm
                // for the author.
                intent.putExtra("sonar", false)
                detenerSirena()
            }
            // A closed emergency stops the sound and cancels the notification on every poll.
            if (!abierta) { detenerSirena(); EmergenciaAvisos.cancelar(this, id); return }
            if (intent.getBooleanExtra("sonar", false)) {
                // Clearing the flag before sirena makes the alarm start at most once per launch
                // intent.
                intent.putExtra("sonar", false); sirena()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling hilo ends the loop instead of showing up as a connection
            // error.
            throw e
        } catch (e: Exception) {
            // Un error transitorio sólo se informa en el estado.
            estado.text = "Conexión pendiente: ${e.message ?: "Vuelve a intentar."}"
        } finally {
            lectura = false
        }
    }

    private fun enviar() {
        val texto = entrada.text.toString().trim()
        // The length limit applies after trimming: 1 to 2000 characters.
        if (texto.isBlank() || texto.length > 2000) {
            Toast.makeText(this, "Escribe de 1 a 2000 caracteres.", Toast.LENGTH_LONG).show()
            return
        }
        if (idMensaje == null || textoPendiente != texto) {
            // A UUID without dashes: 32 hex characters.
            idMensaje = UUID.randomUUID().toString().replace("-", "")
            textoPendiente = texto
        }
        // Copia local del identificador para el reintento en curso.
        val msg = idMensaje!!
        envioEnCurso = true
        entrada.isEnabled = false
        enviar.isEnabled = false
        lifecycleScope.launch {
            try {
                // Sólo tras confirmar el envío se limpian el campo y el identificador.
                withContext(Dispatchers.IO) { repo.mensaje(id, msg, texto) }
                idMensaje = null
                textoPendiente = ""
                entrada.setText("")
                // Reloading through the cursor brings the sent message back from the server
                // instead of drawing it locally.
                cargar()
            } catch (_: Exception) {
                Toast.makeText(this@EmergenciaActivity,
                    "No se confirmó el envío. Puedes reintentarlo sin duplicarlo.", Toast.LENGTH_LONG).show()
            } finally {
                envioEnCurso = false
                // Re-enabled only if the latest known state is open.
                entrada.isEnabled = actual?.optString("estado") == "ABIERTA"
                enviar.isEnabled = entrada.isEnabled
            }
        }
    }

    /**
     * Registered as a field initializer, before the activity is created, as the result API
     * requires. Either fine or coarse location being granted is enough to continue.
     */
    private val permiso = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.any { ok -> ok }) gps()
        else Toast.makeText(this, "La alerta continúa sin GPS. Puedes habilitar ubicación después.", Toast.LENGTH_LONG).show()
    }

    private fun solicitarGps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            permiso.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else {
            gps()
        }
    }

    @SuppressLint("MissingPermission")
    private fun gps() {
        val manager = getSystemService(LocationManager::class.java)!!.also { gestor = it }
        // GPS is used only with fine permission and the GPS provider on; otherwise network if
        // enabled, which also covers coarse-only grants.
        val proveedor = when {
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (proveedor == null) {
            Toast.makeText(this, "Activa la ubicación del teléfono. La emergencia ya fue registrada.",
                Toast.LENGTH_LONG).show()
            return
        }
        ubicacion.text = "📍 Buscando ubicación…"
        // Drops a previous listener so repeated taps don't stack registrations.
        escucha?.let { runCatching { manager.removeUpdates(it) } }
        val oyente = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Unregisters itself after the first fix, making the request single-shot.
                runCatching { manager.removeUpdates(this) }
                compartir(location)
            }
        }
        escucha = oyente
        try {
            // Primero se comparte una lectura reciente (hasta dos minutos) y
            // después se solicita una nueva como corrección.
            val ultima = manager.getLastKnownLocation(proveedor)
            // Age in nanoseconds since boot. E.g. a fix 45 s old gives 45,000,000,000, inside the
            // 120 s window, and is shared; a 3-minute-old fix or a negative age is skipped.
            val edadNanos = SystemClock.elapsedRealtimeNanos() - (ultima?.elapsedRealtimeNanos ?: 0L)
            if (ultima != null && edadNanos in 0..120_000_000_000L) compartir(ultima)
            manager.requestSingleUpdate(proveedor, oyente, Looper.getMainLooper())
            // After 30 s the listener is removed whether or not a fix arrived, and the label is
            // reset; removing it again is harmless.
            handler.postDelayed({
                runCatching { manager.removeUpdates(oyente) }
                ubicacion.text = "📍 Compartir / actualizar mi ubicación"
            }, 30_000L)
        } catch (_: Exception) {
            // Covers failures from the location calls, such as a revoked permission or an
            // unavailable provider.
            ubicacion.text = "📍 Reintentar ubicación"
        }
    }

    private fun compartir(location: Location) {
        // Nothing is uploaded unless the last loaded state is open, which includes before the
        // first load.
        if (actual?.optString("estado") != "ABIERTA") return
        lifecycleScope.launch {
            try {
                // After a successful upload, cargar refreshes the map from what the server now
                // holds.
                withContext(Dispatchers.IO) { repo.ubicacion(id, location) }
                ubicacion.text = "📍 Ubicación compartida · actualizar"
                cargar()
            } catch (_: Exception) {
                ubicacion.text = "📍 Reintentar ubicación"
            }
        }
    }

    companion object {
        /**
         * NEW_TASK allows starting from a non-activity context; the extras match what onCreate and
         * cargar read, and sonar defaults to no sound.
         */
        fun abrir(c: Context, coto: Long, id: String, sonar: Boolean = false) =
            c.startActivity(Intent(c, EmergenciaActivity::class.java).apply {
                putExtra("coto", coto)
                putExtra("emergencia", id)
                putExtra("sonar", sonar)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })

        @Volatile
        var actualActivity: EmergenciaActivity? = null
    }
}
