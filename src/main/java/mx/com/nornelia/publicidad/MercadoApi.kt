package mx.com.nornelia.publicidad

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the catalogue service. Actions go as a JSON object with "accion" by POST; the meta
 * (options, zones, plans) and the photos are read by GET. Every request carries the profile's
 * keys. Blocking: call it off the main thread. A refusal throws with the server's message.
 */
class MercadoApi(val perfil: MercadoPerfil) {
    private val url = "https://servicio.example/api/publicidad/index.php"

    fun get(): JSONObject = JSONObject(String(pedir(url, null)))
    fun call(accion: String, vararg campos: Pair<String, Any?>): JSONObject = post(JSONObject().put("accion", accion).also { o -> campos.forEach { o.put(it.first, it.second) } })
    fun post(json: JSONObject): JSONObject = JSONObject(String(pedir(url, json.toString())))
    fun imagen(id: String, mini: Boolean): ByteArray = pedir(url + "?foto=" + URLEncoder.encode(id, "UTF-8") + if (mini) "&mini=1" else "", null)

    private fun pedir(u: String, cuerpo: String?): ByteArray {
        val c = URL(u).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8000; c.readTimeout = 30000; c.instanceFollowRedirects = false
            c.setRequestProperty("X-Comunidad", perfil.comunidad); c.setRequestProperty("X-Propietario", perfil.propietario)
            c.setRequestProperty("X-Moderador", perfil.moderador); c.setRequestProperty("X-Root-Api", perfil.rootApi)
            if (cuerpo != null) { c.requestMethod = "POST"; c.setRequestProperty("Content-Type", "application/json"); c.doOutput = true; c.outputStream.use { it.write(cuerpo.toByteArray()) } }
            val code = c.responseCode
            val datos = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            val json = if (c.contentType.orEmpty().startsWith("application/json")) runCatching { JSONObject(String(datos)) }.getOrNull() else null
            if (code !in 200..299 || json?.optBoolean("ok") == false) throw IllegalArgumentException(json?.optString("mensaje").orEmpty().ifBlank { "El catálogo no respondió ($code)." })
            return datos
        } finally { c.disconnect() }
    }
}

/** The value as text: "" when missing or null. */
fun JSONObject.txt(key: String): String = if (isNull(key)) "" else optString(key)

fun JSONArray.filasMercado(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
