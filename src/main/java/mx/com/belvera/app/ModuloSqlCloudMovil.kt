/*
 * Sends SQL to a remote HTTP API and turns the JSON replies into rows or execution counts. Both
 * consultar and ejecutar go through enviar. enviar builds the body with ContratoCloud.payload from
 * the connection config, posts it with a timeout argument of 180_000, and rejects any reply whose
 * status is not "success", ignoring case.
 */
package mx.com.belvera.app

import org.json.JSONException
import org.json.JSONObject

class ModuloSqlCloudMovil internal constructor(
    private val cfg: ConexionMovil,
    private val http: HttpJson,
) {
    @Throws(SqlMovilException::class, JSONException::class)
    private fun enviar(tipo: String, sql: String, p: List<Any?>): JSONObject {
        // tipo tells the API whether to read rows ("CONSULTAR") or run a statement ("EJECUTAR").
        val body = ContratoCloud.payload(cfg, tipo, sql, p)
        val res = http.post("https://servicio.example/api/sql_cloud.php", body, 180_000)
        // A missing status reads as "" and also fails. The API's own error detail is not carried
        // into the exception.
        if (!res.optString("status").equals("success", true))
            throw SqlMovilException(
                "La API no pudo completar la consulta. Revisa la conexión y los permisos de la base."
            )
        return res
    }

    @Throws(SqlMovilException::class, JSONException::class)
    fun consultar(sql: String, p: List<Any?>) =
        filas(enviar("CONSULTAR", sql, p))

    // Las filas llegan en "data" como objetos; JSONObject.NULL pasa a null y las claves no
    // distinguen mayúsculas, como en SqlDirectoNativo.
    private fun filas(res: JSONObject): List<Map<String, Any?>> {
        // A missing or non-array "data" gives an empty list, not an error.
        val data = res.optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).map { i ->
            val f = data.getJSONObject(i)
            // Case-insensitive keys mean fila["ID"] and fila["id"] reach the same column. If two
            // keys differ only in case, the later one overwrites the earlier.
            val fila = java.util.TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
            for (clave in f.keys()) f.get(clave).let { fila[clave] = if (it == JSONObject.NULL) null else it }
            fila
        }
    }

    @Throws(SqlMovilException::class, JSONException::class)
    fun ejecutar(sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val r = enviar("EJECUTAR", sql, p)
        // optInt and optLong return 0 when a field is absent, so a reply with no insert_id yields
        // 0.
        return ResultadoEjecucionMovil(
            r.optInt("affected_rows"),
            r.optLong("insert_id")
        )
    }
}
