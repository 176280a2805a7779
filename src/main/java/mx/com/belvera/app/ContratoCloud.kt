/*
 * Builds the JSON body for the cloud SQL call, with all seven fields Base64-encoded.
 */
package mx.com.belvera.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Base64

object ContratoCloud {
    const val URL_SQL = "https://nimbo.example/api/sql_cloud.php"

    val GRUPOS = listOf("https://www.nimbo.example/consultas.php", "https://www.grupo-dos.example/consultas.php")
    fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    @Throws(JSONException::class)
    fun payload(cfg: ConexionMovil, tipo: String, sql: String, parametros: List<Any?>): JSONObject =
        JSONObject()
            .put("tipo_b64", b64(tipo))
            .put("servidor_b64", b64("localhost"))
            .put("usuario_b64", b64(cfg.usuario))
            .put("clave_b64", b64(cfg.clave))
            .put("base_b64", b64(cfg.baseDatos))
            .put("sql_b64", b64(sql))
            .put("params_b64", b64(JSONArray(parametros.map {
                // Byte arrays become Base64 strings inside the parameter array, which is then
                // encoded again as a whole. Other values go in as they are.
                if (it is ByteArray) Base64.getEncoder().encodeToString(it) else it
            }).toString()))
}
