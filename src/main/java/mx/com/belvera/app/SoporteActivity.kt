/*
 * Builds a support-contact screen in code, downloads a staff list as JSON over HTTPS, and shows
 * each entry as a card with a photo, name, role, a collapsible detail section and a WhatsApp
 * button. onCreate builds the fixed layout and stores the status text, card container and refresh
 * button in fields, then calls cargar. cargar does the request and parsing on the IO dispatcher
 * and rebuilds the cards on the main thread. The cargando flag and the disabled refresh button
 * keep to one load at a time. contactar cleans up a contact's phone number and opens a wa.me link
 * with a greeting already filled in.
 */
package mx.com.belvera.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

class SoporteActivity : ComponentActivity() {
    /**
     * Holds one card per contact; it is emptied and refilled only after a load succeeds.
     */
    private lateinit var contactos: LinearLayout
    private lateinit var estado: TextView
    private lateinit var actualizar: Button
    /**
     * Set to true from the start of cargar until its coroutine ends; it is read and written only
     * on the main thread, so repeated taps never start overlapping requests.
     */
    private var cargando = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Ui.dark
        val root = Ui.col(this).apply {
            setPadding(
                Ui.dp(this@SoporteActivity, 16), Ui.dp(this@SoporteActivity, 16),
                Ui.dp(this@SoporteActivity, 16), Ui.dp(this@SoporteActivity, 12)
            )
            setBackgroundColor(Ui.bg)
        }
        setContentView(root)
        PantallaSegura.aplicar(window, root)

        val encabezado = Ui.row(this)
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.ic_soporte)
            contentDescription = "Vecindario"
        }
        encabezado.addView(logo, LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)))
        val textos = Ui.col(this)
        textos.addView(Ui.text(this, "Soporte Vecindario", 24f, Ui.dark, true))
        textos.addView(Ui.text(this, "Estamos para ayudarte", 14f, Ui.muted))
        encabezado.addView(textos, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@SoporteActivity, 12) })
        with(Ui) { root.item(encabezado, 0) }
        with(Ui) {
            root.item(Ui.text(this@SoporteActivity, "Consulta la especialidad y horario de cada contacto.", 14f, Ui.muted), 12)
        }
        // Starts empty; cargar writes the progress, count or error message here.
        estado = Ui.text(this, "", 14f, Ui.muted).also { with(Ui) { root.item(it, 8) } }
        contactos = Ui.col(this)
        // Height 0 with weight 1 lets the scroll area take whatever space is left between the
        // header and the button row, so the buttons stay on screen however many cards there are.
        root.addView(ScrollView(this).also { it.addView(contactos) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val acciones = Ui.row(this)
        actualizar = Ui.button(this, "Actualizar", true) { cargar() }
        acciones.addView(actualizar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        acciones.addView(Ui.button(this, "Volver", true) { finish() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@SoporteActivity, 8) })
        with(Ui) { root.item(acciones, 10) }
        // Runs last because cargar touches estado, actualizar and contactos, which are lateinit
        // and must already be assigned.
        cargar()
    }

    private fun cargar() {
        if (cargando) return
        cargando = true
        actualizar.isEnabled = false
        estado.text = "Consultando contactos…"
        lifecycleScope.launch {
            try {
                // Yields a list of (contact JSON, optional bitmap) pairs; any require failure or
                // parse error here throws out to the catch blocks below.
                val datos = withContext(Dispatchers.IO) {
                    val conexion = URL("https://soporte.example/api/soporte/index.php?licencia=premium&producto=cotos")
                        .openConnection() as HttpURLConnection
                    conexion.connectTimeout = 15000
                    conexion.readTimeout = 25000
                    // With redirects off, a 3xx response reaches the status check as itself and
                    // fails it.
                    conexion.instanceFollowRedirects = false
                    try {
                        require(conexion.responseCode == 200)
                        val texto = conexion.inputStream.use { entrada ->
                            val salida = ByteArrayOutputStream()
                            val buffer = ByteArray(8192)
                            while (true) {
                                val leidos = entrada.read(buffer)
                                if (leidos < 0) break
                                // The cap is 16 * 1024 * 1024 = 16,777,216 bytes and is checked
                                // before each write, so a body one chunk past the limit aborts
                                // rather than growing the buffer.
                                require(salida.size() + leidos <= 16 * 1024 * 1024)
                                salida.write(buffer, 0, leidos)
                            }
                            String(salida.toByteArray(), Charsets.UTF_8)
                        }
                        val json = JSONObject(texto)
                        // A missing "ok" key counts as false, so the whole response is rejected.
                        require(json.optBoolean("ok"))
                        val personal = json.getJSONArray("personal")
                        // More than 100 entries rejects the entire list instead of truncating it.
                        require(personal.length() <= 100)
                        (0 until personal.length()).map { posicion ->
                            val persona = personal.getJSONObject(posicion)
                            // Empty photo strings or ones over 350,000 characters are skipped. Bad
                            // Base64 or undecodable image data gives null through runCatching or
                            // decodeByteArray, and the card then falls back to the default icon.
                            val foto = persona.optString("fotoBase64")
                                .takeIf { it.isNotEmpty() && it.length <= 350_000 }?.let { raw ->
                                    runCatching {
                                        val bytes = Base64.decode(raw, Base64.DEFAULT)
                                        // A sample size of 2 halves each dimension, so a 400x600
                                        // image decodes as 200x300, a quarter of the pixels.
                                        val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                                    }.getOrNull()
                                }
                            persona to foto
                        }
                    } finally {
                        // Runs whether parsing finished or threw, so the connection is released on
                        // every path.
                        conexion.disconnect()
                    }
                }
                // Old cards are cleared only here, after a successful fetch, so a failed refresh
                // leaves the previous list visible.
                contactos.removeAllViews()
                estado.text = if (datos.isEmpty()) "Aún no hay contactos asignados a Vecindario."
                else "${datos.size} contacto(s) disponibles"

                for ((persona, foto) in datos) {
                    val tarjeta = Ui.card(this@SoporteActivity)
                    val fila = Ui.row(this@SoporteActivity)
                    fila.addView(ImageView(this@SoporteActivity).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Fotografía de ${persona.optString("nombre")}"
                        if (foto != null) setImageBitmap(foto)
                        else setImageResource(R.drawable.ic_soporte)
                    }, LinearLayout.LayoutParams(Ui.dp(this@SoporteActivity, 50), Ui.dp(this@SoporteActivity, 64)))
                    fila.addView(
                        Ui.col(this@SoporteActivity).apply {
                            addView(Ui.text(this@SoporteActivity, persona.optString("nombre"), 17f, Ui.ink, true).apply {
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                            })
                            addView(Ui.text(this@SoporteActivity, persona.optString("cargo"), 12f, Ui.muted).apply {
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                            })
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@SoporteActivity, 8) }
                    )
                    fila.addView(
                        Ui.button(this@SoporteActivity, "WhatsApp") { contactar(persona) }.also { boton ->
                            boton.textSize = 12f
                            boton.setPadding(8, 8, 8, 8)
                        },
                        LinearLayout.LayoutParams(Ui.dp(this@SoporteActivity, 88), ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(this@SoporteActivity, 6) }
                    )
                    tarjeta.addView(fila)

                    // Starts hidden; the detail button below toggles it.
                    val detalle = Ui.col(this@SoporteActivity).apply { visibility = View.GONE }
                    with(Ui) {
                        detalle.item(
                            Ui.text(this@SoporteActivity, persona.optString("tipoSoporte"), 15f),
                            10
                        )
                    }
                    // optString returns an empty string for a missing key, so the schedule line is
                    // left out when the field is absent or blank.
                    val horario = persona.optString("horarioAtencion")
                    if (horario.isNotBlank()) {
                        with(Ui) { detalle.item(Ui.text(this@SoporteActivity, "Horario: $horario", 13f, Ui.muted), 8) }
                    }
                    with(Ui) {
                        detalle.item(
                            Ui.text(this@SoporteActivity, persona.optString("telefono"), 14f, Ui.dark, true),
                            8
                        )
                    }
                    // The real listener is attached on the next line because it needs to refer to
                    // botonDetalle itself to swap the label.
                    val botonDetalle = Ui.button(this@SoporteActivity, "Ver especialidad y horario ▾", true) {}
                    botonDetalle.setOnClickListener {
                        // The current visibility is the only toggle state, so label and visibility
                        // stay in step.
                        val abierto = detalle.visibility == View.VISIBLE
                        detalle.visibility = if (abierto) View.GONE else View.VISIBLE
                        botonDetalle.text = if (abierto) "Ver especialidad y horario ▾"
                        else "Ocultar detalles ▴"
                    }
                    with(Ui) { tarjeta.item(botonDetalle, 8) }
                    tarjeta.addView(detalle)
                    with(Ui) { contactos.item(tarjeta, 10) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Covers non-200 responses, the size and count limits, a false "ok", malformed
                // JSON and I/O errors alike.
                estado.text = "No se pudo actualizar el directorio. Revisa tu conexión e intenta de nuevo."
            } finally {
                // Runs on the main thread after success, error or cancellation, so the guard and
                // the button are always reset.
                cargando = false
                actualizar.isEnabled = true
            }
        }
    }

    private fun contactar(persona: JSONObject) {
        // Ten-digit local numbers get the 52 country prefix
        val numero = persona.optString("telefono").filter(Char::isDigit)
            .let { if (it.length == 10) "52$it" else it }
        // For example "(55) 1234-5678" becomes "5512345678", which has 10 digits and becomes
        // "525512345678", 12 digits, and passes. Numbers outside 11 to 15 digits or starting with
        // 0 are refused before any link is built.
        if (numero.length !in 11..15 || numero.startsWith("0")) {
            Toast.makeText(this, "El contacto no tiene un teléfono válido.", Toast.LENGTH_LONG).show()
            return
        }
        val mensaje = "Hola ${persona.optString("nombre")}, solicito lo siguiente:"
        // runCatching catches the exception startActivity throws when nothing can handle the link,
        // and turns it into the toast below instead of a crash.
        val abierto = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/$numero?text=${Uri.encode(mensaje)}")))
        }.isSuccess
        if (!abierto) Toast.makeText(this, "No se pudo abrir WhatsApp.", Toast.LENGTH_LONG).show()
    }
}
