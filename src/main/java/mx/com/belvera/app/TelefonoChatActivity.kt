/*
 * Shows one house's chat, reached through a TelefonoChatRepo built on TelefonoRepo.paraRecibir on
 * the IO dispatcher, and only then enables sending, loads messages and starts polling. Every
 * refresh path goes through actualizar: the five-second loop, outside calls to recibir on the
 * instance held in actual, and the reload after a successful send. actualizar fetches messages
 * newer than the highest sequence seen and appends a card for each id not yet shown. Sending ties
 * a random key to the draft text, and both are saved with the field's text across recreation.
 */
package mx.com.belvera.app

import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.bg
import mx.com.belvera.app.Ui.button
import mx.com.belvera.app.Ui.card
import mx.com.belvera.app.Ui.col
import mx.com.belvera.app.Ui.dark
import mx.com.belvera.app.Ui.dp
import mx.com.belvera.app.Ui.green
import mx.com.belvera.app.Ui.ink
import mx.com.belvera.app.Ui.input
import mx.com.belvera.app.Ui.line
import mx.com.belvera.app.Ui.muted
import mx.com.belvera.app.Ui.row
import mx.com.belvera.app.Ui.shape
import mx.com.belvera.app.Ui.text

class TelefonoChatActivity : ComponentActivity() {
    private lateinit var titulo: TextView
    private lateinit var lista: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var texto: EditText
    private lateinit var estado: TextView
    private lateinit var enviar: Button
    private var tel: TelefonoRepo? = null
    private var repo: TelefonoChatRepo? = null
    /**
     * ultimo is the highest secuencia drawn so far and is passed to chat.mensajes as the starting
     * point; ciclo is the running polling job, if any.
     */
    private var ultimo = 0L; private var ciclo: Job? = null
    /**
     * Set while a fetch is in flight, so a tick, push or post-send refresh that arrives meanwhile
     * returns at once instead of drawing the same batch twice.
     */
    private var consultando = false
    /**
     * pendiente is the key for the text in borrador; an empty pendiente means the next send gets a
     * fresh key.
     */
    private var pendiente = ""
    private var borrador = ""
    /**
     * Ids already drawn; besides blocking repeats, its emptiness decides the "no messages yet"
     * status.
     */
    private val vistos = mutableSetOf<String>()
    private fun Int.dp() = dp(this@TelefonoChatActivity, this)
    private fun col() = Ui.col(this)
    private fun row() = Ui.row(this)
    private fun card() = Ui.card(this)
    private fun text(s: String, size: Float = 16f, color: Int = ink, bold: Boolean = false) = Ui.text(this, s, size, color, bold)
    private fun input(hint: String) = Ui.input(this, hint)
    private fun button(s: String, secondary: Boolean = false, action: () -> Unit) = Ui.button(this, s, secondary, action)
    /**
     * A missing extra gives -1 for casa and 0 for coto, and recibir then only matches those
     * values.
     */
    private val casa get() = intent.getLongExtra("casa", -1)
    private val coto get() = intent.getLongExtra("coto", 0)

    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = dark; window.navigationBarColor = bg
        val raiz = col().apply { setBackgroundColor(bg) }
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // Adding the system bar and keyboard insets keeps the input and buttons above the
            // keyboard, since the window resizes with it.
            v.setPadding(14.dp() + barras.left, 12.dp() + barras.top, 14.dp() + barras.right, 12.dp() + barras.bottom)
            insets
        }
        val encabezado = card().apply { background = shape(dark, 20.dp()); addView(text("BELVERA · MENSAJES", 13f, Color.WHITE, true)); titulo = text("Conectando conversación…", 24f, Color.WHITE, true); addView(titulo) }
        raiz.addView(encabezado)
        raiz.addView(text(if (TelefonoAdministrativo.soloApp(this)) "Conversación privada del teléfono seleccionado." else "Conversación de la casa: visible para su propietario y familiares.", 13f, muted).apply { setPadding(0, 10.dp(), 0, 10.dp()) })
        lista = col(); scroll = ScrollView(this).apply { isFillViewport = true; addView(lista) }
        raiz.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        estado = text("Consultando mensajes…", 13f, muted); raiz.addView(estado)
        // Text saved across recreation wins over the draft passed in the intent; the
        // 2000-character filter caps what can be sent.
        texto = input("Escribe un mensaje").apply { isSingleLine = false; maxLines = 4; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; filters = arrayOf(InputFilter.LengthFilter(2000)); setText(guardado?.getString("texto") ?: intent.getStringExtra("borrador").orEmpty()) }
        raiz.addView(texto, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dp() })
        // Stays disabled until the repo is built, because enviarMensaje does nothing while repo is
        // null.
        enviar = button("➤ Enviar") { enviarMensaje() }.apply { isEnabled = false }
        val botones = row().apply { addView(button("Volver", true) { finish() }, LinearLayout.LayoutParams(0, 56.dp(), 1f)); addView(enviar, LinearLayout.LayoutParams(0, 56.dp(), 1f).apply { leftMargin = 8.dp() }) }
        raiz.addView(botones, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dp() })
        setContentView(raiz)
        pendiente = guardado?.getString("pendiente").orEmpty()
        borrador = guardado?.getString("borrador").orEmpty()
        lifecycleScope.launch {
            try {
                // Only the repo setup and the title lookup run off the main thread; any exception
                // here lands in the catch below and is shown in estado.
                val listo = withContext(Dispatchers.IO) { val base = TelefonoRepo.paraRecibir(this@TelefonoChatActivity); val chat = TelefonoChatRepo(base, coto, casa, intent.getLongExtra("casa_propia", 0)); Triple(base, chat, chat.titulo()) }
                tel = listo.first; repo = listo.second; titulo.text = listo.third; enviar.isEnabled = true
                actualizar(); iniciarCiclo()
                // Only on a first creation, so a recreated activity does not send the opening
                // request again.
                if (guardado == null && intent.getBooleanExtra("solicitud_apertura", false)) enviarMensaje()
            } catch (e: Exception) { estado.text = e.message ?: "No se pudo abrir el chat." }
        }
    }

    override fun onSaveInstanceState(salida: Bundle) { salida.putString("texto", texto.text.toString()); salida.putString("pendiente", pendiente); salida.putString("borrador", borrador); super.onSaveInstanceState(salida) }

    private fun iniciarCiclo() {
        // Only the instance registered in actual polls, and cancelling the old job keeps a single
        // loop running.
        if (actual !== this) return
        ciclo?.cancel()
        // The delay comes before the fetch, so the loop does not repeat the load that onCreate has
        // just done.
        ciclo = lifecycleScope.launch { while (isActive) { delay(5_000); actualizar() } }
    }

    /**
     * If the repo is not ready yet, the coroutine in onCreate starts the loop once setup finishes.
     */
    override fun onStart() { super.onStart(); actual = this; if (repo != null) iniciarCiclo() }
    /**
     * actual is cleared only if it still points here, so a newer screen that has already
     * registered keeps its place.
     */
    override fun onStop() { if (actual === this) actual = null; ciclo?.cancel(); super.onStop() }
    fun recibir(cotoId: Long, casaId: Long, propia: Long): Boolean {
        // Returns false when the event is for another coto, house or own-house value; true means
        // this screen will refresh.
        if (cotoId != coto || casaId != casa || repo?.casaActiva != propia) return false
        lifecycleScope.launch { actualizar() }
        return true
    }

    private suspend fun actualizar() {
        val chat = repo ?: return
        if (consultando) return
        consultando = true
        try {
            val nuevos = withContext(Dispatchers.IO) { chat.mensajes(ultimo) }
            for (m in nuevos) {
                if (!vistos.add(m.texto("id"))) continue
                // For example, with ultimo at 40 and a batch with sequences 41 and 43, ultimo
                // becomes 43; a non-numeric value throws and is reported by the catch.
                ultimo = maxOf(ultimo, m.texto("secuencia").toLong())
                // Messages from another house get a green card indented on the left; those from
                // this house get a white card indented on the right.
                val ajena = m.texto("origen_casa").toLong() != casa
                lista.addView(card().apply {
                    background = shape(if (ajena) Color.rgb(218, 239, 225) else Color.WHITE, 18.dp(), line)
                    addView(text(m.texto("autor_nombre"), 13f, green, true))
                    addView(text(m.texto("texto"), 18f, ink).apply { setTextIsSelectable(true) })
                    addView(text("${m.texto("creado")} UTC", 11f, muted))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 10.dp(); if (ajena) leftMargin = 28.dp() else rightMargin = 28.dp() })
            }
            // Posted so the scroll runs after the new cards are laid out.
            if (nuevos.isNotEmpty()) scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
            estado.text = if (vistos.isEmpty()) "Todavía no hay mensajes. Escribe el primero." else "Historial guardado · hasta 100 mensajes por consulta"
        } catch (e: Exception) { estado.text = e.message ?: "No se pudo actualizar el chat." } finally { consultando = false }
    }

    private fun enviarMensaje() {
        val chat = repo ?: return
        val t = texto.text.toString().trim()
        if (t.isEmpty()) return
        // Un mismo texto conserva su clave entre reintentos y rotaciones; un texto distinto recibe una nueva.
        if (t != borrador || pendiente.isEmpty()) { pendiente = UUID.randomUUID().toString().replace("-", ""); borrador = t }
        // The key is captured now, so the coroutine uses the value in force at tap time.
        val clave = pendiente
        // Locking the field and button blocks a double tap or an edit while the send is in flight.
        enviar.isEnabled = false; texto.isEnabled = false; estado.text = "Guardando mensaje…"
        lifecycleScope.launch {
            try {
                val estadoEnvio = withContext(Dispatchers.IO) { chat.enviar(clave, t) }
                // Key and draft are cleared only after a confirmed save; on failure both stay, so
                // retrying the same text sends the same key.
                texto.setText(""); pendiente = ""; borrador = ""
                actualizar()
                // Set after actualizar because actualizar overwrites estado with its own status.
                estado.text = estadoEnvio
            } catch (e: Exception) {
                estado.text = (e.message ?: "No se confirmó el guardado.") + " El texto se conserva."
            } finally { enviar.isEnabled = true; texto.isEnabled = true }
        }
    }

    override fun onDestroy() {
        // Cierra el chat en un hilo aparte.
        val vivo = tel
        Thread({ vivo?.chat?.cerrar() }, "Coto-Chat-Cerrar").start()
        super.onDestroy()
    }

    companion object { @Volatile var actual: TelefonoChatActivity? = null }
}
