/*
 * Implements HttpJson on top of HttpURLConnection. Both post and get delegate to enviar, which
 * sends an optional JSON body and parses a 2xx reply into a JSONObject. Non-2xx statuses, a
 * missing body and text that does not parse are each turned into SqlMovilException.
 */
package mx.com.belvera.app

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class HttpJsonUrl : HttpJson {
    override fun post(url: String, payload: JSONObject, timeoutMs: Int): JSONObject =
        enviar(url, payload, timeoutMs)

    override fun get(url: String, timeoutMs: Int): JSONObject =
        enviar(url, null, timeoutMs)

    private fun enviar(url: String, payload: JSONObject?, timeoutMs: Int): JSONObject {
        // Only https URLs pass this check; any other scheme throws IllegalArgumentException before
        // a connection is opened.
        require(URL(url).protocol == "https") { "Las API remotas requieren HTTPS." }
        val conexion = (URL(url).openConnection() as HttpURLConnection).apply {
            // A null payload selects GET, so get and post differ only in the body. The connect
            // timeout is fixed at 10 s, while the caller's timeoutMs bounds reads.
            requestMethod = if (payload == null) "GET" else "POST"
            connectTimeout = 10_000
            readTimeout = timeoutMs
            // Redirects are not followed, so a 3xx reply lands in the non-2xx branch and becomes
            // an error.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "NorneLiaMovil/2.0 (+Android; Kotlin)")
        }
        return try {
            if (payload != null) {
                // doOutput must be set and the body written before responseCode is read, because
                // reading the code sends the request.
                conexion.doOutput = true
                conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conexion.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conexion.responseCode
            val flujo = if (status in 200..299) conexion.inputStream else conexion.errorStream
            // Any status outside 200..299, for example 302 or 500, closes the error stream and
            // throws with the code in the message.
            if (status !in 200..299) {
                flujo?.close()
                throw SqlMovilException("El servidor respondió HTTP $status.")
            }
            val texto = flujo?.bufferedReader()?.use { it.readText() }
                ?: throw SqlMovilException("Respuesta vacía del servidor.")
            try {
                // A leading BOM and whitespace are stripped before parsing, and a parse failure is
                // rethrown with its cause kept.
                JSONObject(texto.trimStart('\uFEFF', ' ', '\r', '\n', '\t'))
            } catch (e: Exception) {
                throw SqlMovilException("La respuesta del servidor no es JSON válido.", e)
            }
        } finally {
            // disconnect runs on every path, including each throw above.
            conexion.disconnect()
        }
    }
}
