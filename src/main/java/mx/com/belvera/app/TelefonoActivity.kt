package mx.com.belvera.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * La llamada de voz. La página local assets/telefono.html (servida por WebViewAssetLoader) hace el audio con
 * WebRTC y habla con esta actividad por el puente "Telefono" (mensajes JSON con "tipo"); la actividad le contesta
 * con telefono.recibir(...). La llamada y su señalización viajan por la base de la comunidad (TelefonoRepo).
 * Extras: caseta {propiedad, coto}; residente {saliente_residente, coto, casa_destino, destino_nombre};
 * entrante {llamada, origen, contestar}.
 */
class TelefonoActivity : ComponentActivity() {
    lateinit var web: WebView
    @Volatile var telefono: TelefonoRepo? = null
    @Volatile var llamadaId: String? = null
    var destinos: List<String> = emptyList()
    val mensajes = Mutex()
    /** ORIGEN quien llama, DESTINO quien contesta. */
    var canal = "ORIGEN"
    private val terminada = AtomicBoolean(false)
    private var ultimaSenal = 0L
    private var conectada = false

    private val microfono = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) web.loadUrl(PAGINA) else finalizar("CANCELADA", "Permite el micrófono para hablar por BelveRa.")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actual = this
        llamadaId = intent.getStringExtra("llamada")
        if (llamadaId != null) canal = "DESTINO"
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            webViewClient = TelefonoWebViewClient(loader)
            webChromeClient = object : ChromeTarjetas() {
                // Sólo el micrófono, y sólo para la página local.
                override fun onPermissionRequest(r: PermissionRequest) {
                    if (r.origin.host == "appassets.androidplatform.net" && microfonoPermitido()) r.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    else r.deny()
                }
            }
            // Corre en un hilo del WebView: enviarMensajeSincronizado los pasa en orden al hilo principal.
            addJavascriptInterface(object {
                @JavascriptInterface fun enviar(texto: String) { enviarMensajeSincronizado(texto) }
            }, "Telefono")
        }
        setContentView(web)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() =
                regresarWebSinBloqueo(web, "telefono.atras()") { finalizar("FINALIZADA", "Llamada terminada") }
        })
        if (microfonoPermitido()) web.loadUrl(PAGINA) else microfono.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun microfonoPermitido() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Manda un mensaje a la página. */
    private fun pagina(m: JSONObject) = runOnUiThread { web.evaluateJavascript("telefono.recibir($m)", null) }

    /** Un mensaje de la página: listo, contestar, rechazar, sdp, colgar, chat o error. */
    suspend fun mensaje(texto: String) {
        try {
            val j = JSONObject(texto)
            when (j.optString("tipo")) {
                "listo" -> preparar()
                "contestar" -> {
                    val tel = telefono ?: return
                    withContext(Dispatchers.IO) { aceptarLlamada(tel) }
                    TelefonoPush.cancelar(this, llamadaId!!)
                    CotoConnectionService.contestada(llamadaId!!)
                    pagina(JSONObject().put("tipo", "aceptada"))
                    lifecycleScope.launch { vigilarAudio() }
                }
                "rechazar" -> {
                    val tel = telefono ?: return
                    withContext(Dispatchers.IO) { runCatching { tel.rechazar(llamadaId!!) } }
                    finalizar("RECHAZADA", "Llamada rechazada")
                }
                "sdp" -> {
                    val tel = telefono ?: return
                    withContext(Dispatchers.IO) { enviarSdp(tel, llamadaId!!, j) }
                }
                "colgar" -> finalizar("FINALIZADA", "Llamada terminada")
                "chat" -> abrirChat()
                "error" -> finalizar("CANCELADA", j.optString("mensaje").ifBlank { "No se pudo hacer la llamada." })
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            finalizar("CANCELADA", e.mensaje())
        }
    }

    /** Con la página lista: comprueba la llamada entrante o crea la saliente y hace sonar sus destinos. */
    private suspend fun preparar() {
        if (telefono != null) return
        val entrante = llamadaId
        val tel = withContext(Dispatchers.IO) {
            if (entrante == null && !intent.getBooleanExtra("saliente_residente", false))
                TelefonoSesion.operador ?: error("Entra de nuevo al teléfono de caseta.")
            else TelefonoRepo.paraRecibir(this@TelefonoActivity)
        }
        telefono = tel
        val nombre = if (entrante != null) {
            withContext(Dispatchers.IO) { tel.entrante(entrante) }
            intent.getStringExtra("origen") ?: "Llamada"
        } else {
            val saliente = withContext(Dispatchers.IO) { crearSaliente(tel) }
            llamadaId = saliente.id
            destinos = saliente.destinos
            withContext(Dispatchers.IO) { avisarDestinos(tel, saliente.id) }
            intent.getStringExtra("destino_nombre") ?: saliente.nombre
        }
        pagina(JSONObject().put("tipo", "config").put("canal", canal).put("nombre", nombre).put("ice", obtenerIce(tel))
            .put("contestar", intent.getBooleanExtra("contestar", false)))
        if (canal == "ORIGEN") lifecycleScope.launch { vigilarAudio() }
    }

    /**
     * Mientras dura la llamada lee cada segundo su estado y las señales del otro lado, que pasa a la página;
     * termina cuando el otro cuelga o rechaza, o si nadie contesta en un minuto.
     */
    suspend fun vigilar() {
        val tel = telefono ?: return
        val id = llamadaId ?: return
        val inicio = SystemClock.elapsedRealtime()
        while (!terminada.get()) {
            val filas = withContext(Dispatchers.IO) { runCatching { tel.senales(id, canal, ultimaSenal) }.getOrNull() }
            if (filas != null) {
                when (val estado = filas.firstOrNull()?.texto("estado").orEmpty()) {
                    "SONANDO" -> if (SystemClock.elapsedRealtime() - inicio > 60_000) finalizar("SIN_RESPUESTA", "No contestaron.")
                    "ACEPTADA" -> if (!conectada) { conectada = true; pagina(JSONObject().put("tipo", "aceptada")) }
                    else -> finalizar(estado.ifBlank { "CANCELADA" }, FINES[estado] ?: "La llamada terminó.")
                }
                if (!terminada.get()) filas.filter { it["id"] != null }.forEach {
                    ultimaSenal = it.texto("id").toLong()
                    pagina(JSONObject().put("tipo", "sdp").put("data", JSONObject(it.texto("datos"))))
                }
            }
            delay(1000)
        }
    }

    /** Termina la llamada (una sola vez, desde cualquier hilo): la marca en la base, quita su aviso y cierra. */
    fun finalizar(estado: String, mensaje: String) {
        if (!terminada.compareAndSet(false, true)) return
        if (actual === this) actual = null
        val tel = telefono
        val id = llamadaId
        Thread({
            if (tel != null && id != null) runCatching { tel.colgar(id, estado) }
            if (id != null) {
                TelefonoPush.cancelar(this, id)
                CotoConnectionService.terminar(id)
            }
            if (tel != null && tel !== TelefonoSesion.operador) runCatching { tel.chat.cerrar() }
        }, "Coto-Llamada-Fin").start()
        runOnUiThread {
            if (!isDestroyed) web.evaluateJavascript("telefono.recibir(${JSONObject().put("tipo", "fin").put("mensaje", mensaje)})", null)
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onDestroy() {
        if (!isChangingConfigurations) finalizar("FINALIZADA", "Llamada terminada")
        web.destroy()
        super.onDestroy()
    }

    companion object {
        @Volatile var actual: TelefonoActivity? = null
        const val PAGINA = "https://appassets.androidplatform.net/assets/telefono.html"
        private val FINES = mapOf(
            "RECHAZADA" to "Llamada rechazada",
            "FINALIZADA" to "Llamada terminada",
            "CANCELADA" to "Llamada cancelada",
            "SIN_RESPUESTA" to "No contestaron.",
        )
    }
}
