package mx.com.belvera.app

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/** El MISMO recibo web con formato Carta Comite para la app movil. Usa el ticket publicado
 * cuando coincide con el folio y, si no, genera la misma plantilla con los datos completos. */
object ReciboCartaMovil {
    private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * URLEncoder turns spaces into '+', which is wrong in a URL path, so "A B" becomes "A%20B".
     */
    private fun seg(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Cache-first y best-effort; nunca bloquea por mas de pocos segundos. */
    private fun descarga(url: String, cache: File, max: Int = 7_000_000): String? {
        // A cached copy is used only when it is 1 to max bytes long and contains "<html";
        // otherwise the network is tried.
        if (cache.isFile && cache.length() in 1..max) {
            runCatching { cache.readText() }.getOrNull()
                ?.takeIf { it.contains("<html", true) }?.let { return it }
        }
        val c = try { (URL(url).openConnection() as HttpURLConnection) } catch (_: Exception) {
            return cache.takeIf { it.exists() }?.readText()
        }
        return try {
            // Redirects are not followed, so any 3xx response yields null.
            c.instanceFollowRedirects = false; c.connectTimeout = 4000; c.readTimeout = 6000
            // The cache file's modification time is sent as If-Modified-Since, so a 304 reuses the
            // stored copy.
            if (cache.exists()) c.ifModifiedSince = cache.lastModified()
            when (c.responseCode) {
                200 -> c.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val block = ByteArray(8192)
                    while (true) {
                        val read = input.read(block)
                        if (read < 0) break
                        // Bodies larger than max make require throw, and the catch below then
                        // falls back to the cached copy, so the 7,000,000 byte limit holds.
                        require(buffer.size() + read <= max)
                        buffer.write(block, 0, read)
                    }
                    String(buffer.toByteArray()).also { text ->
                        cache.parentFile?.mkdirs(); cache.writeText(text)
                    }
                }
                304 -> cache.readText()
                else -> null
            }
        } catch (_: Exception) { cache.takeIf { it.exists() }?.readText() }
        finally { runCatching { c.disconnect() } }
    }

    /** O el ticket ya publicado (solo si coincide el folio) o el HTML generado con la plantilla
     * local. La traduccion ocurre DESPUES, sobre el HTML ya formateado. */
    fun obtener(c: Context, inicial: DatosReciboCarta, idioma: String, completar: () -> DatosReciboCarta): DocumentoReciboCoto {
        val cache = File(c.filesDir, "recibos_carta").also { it.mkdirs() }
        // Plantilla en assets.
        val plantilla = c.assets.open("recibo-carta.json").bufferedReader().use { it.readText() }
            .let { JSONObject(it).let { j -> j.keys().asSequence().associateWith { k -> j.getString(k) } } }
        val folio = inicial.recibo.folio
        var datos = inicial
        var origen = "GENERADO"
        // Solo con un unico grupo se busca el ticket ya publicado.
        val html = (if (inicial.grupos.size == 1) {
            val publicado = "https://tickets.example/clientes/${seg(inicial.grupos.single())}/" +
                "${seg(inicial.base.uppercase())}/Tickets/${seg("$folio.html")}"
            descarga(publicado, File(cache, "publicado-${hash(publicado)}.html"))
                ?.takeIf { it.contains("<html", true) && (it.contains(folio) || it.contains(TextUtils.htmlEncode(folio))) }
                ?.also { origen = "PUBLICADO" }
        } else null) ?: run {
            // completar runs only when no published ticket matched, and the protection below then
            // uses the full data.
            datos = completar()
            // Renderiza la plantilla con el logo real de la empresa, o con el marcador LOGO si
            // el logo no es un Base64 valido.
            val logo = datos.empresa["logo"]?.toString()?.trim().orEmpty()
            // PNG si el primer byte es la firma 0x89; si no, JPEG.
            val logoHtml = if (logo.length in 30..2_500_000 && !logo.startsWith("data:") &&
                !logo.contains('\\') && !logo.contains(':')) {
                val b = runCatching { Base64.decode(logo, Base64.DEFAULT) }.getOrNull()
                // Decoded data of 8 bytes or fewer shows the LOGO placeholder.
                if (b != null && b.size > 8) {
                    val isPng = (b[0].toInt() and 255) == 0x89
                    val mime = if (isPng) "image/png" else "image/jpeg"
                    // Re-encoding with NO_WRAP keeps line breaks out of the data URI, whatever the
                    // input wrapping was.
                    val b64 = Base64.encodeToString(b, Base64.NO_WRAP)
                    "<div class='logoBox' style='border:0'><img class='logoImg' src='data:$mime;base64,$b64'/></div>"
                } else "<div class='logoBox'>LOGO</div>"
            } else "<div class='logoBox'>LOGO</div>"
            ReciboCartaMotor.render(datos, plantilla, logoHtml)
        }
        // Proteger nombres y RFC para que la traduccion no los altere.
        IdiomaCoto.proteger(datos.recibo.propietario); IdiomaCoto.proteger(datos.recibo.comunidad)
        listOf("nombre","nombrefactura","nombrecomercial","rfc","rfcfactura").forEach { k -> datos.cliente[k]?.let{IdiomaCoto.proteger(it.toString())} }
        // The key covers both the language and the whole HTML, so any change in either gives a new
        // file.
        val destino = File(cache, "idioma-${hash("$idioma|$html")}.html")
        if (destino.exists()) return DocumentoReciboCoto(destino.readText(), origen)
        return try {
            val traducido = IdiomaCoto.documento(c, html, idioma)
            destino.writeText(traducido)
            DocumentoReciboCoto(traducido, origen)
        } catch (_: Exception) {
            val aviso = if (IdiomaCoto.ui(c) == "ES") "El recibo está disponible, pero no pudo traducirse. Se muestra el original."
            else "The receipt is available, but translation failed. The original is shown."
            // Nothing is cached on failure, so the next call tries the translation again.
            DocumentoReciboCoto(html, origen, aviso)
        }
    }
}
