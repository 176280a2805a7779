/*
 * Exchanges a 10-digit activation code for a validated ConexionMovil. It posts a JSON request with
 * the action, code, device and product through an injectable HttpJson, then parses the returned
 * "conexion" object. Format, network and rejection failures surface as IllegalArgumentException
 * with a user-facing message.
 */
package mx.com.belvera.app

import org.json.JSONObject

class ActivacionServidor(private val http: HttpJson = HttpJsonUrl()) {
    fun canjear(codigo: String, dispositivo: String): ConexionMovil {
        // matches tests the whole string, so only exactly ten ASCII digits pass. For example,
        // "123456789" or "12345678901" fail here before any request is made.
        require(codigo.matches(Regex("[0-9]{10}"))) { "Escribe el código de 10 dígitos." }
        val respuesta = try {
            http.post(
                "https://servicio.example/api/activacion_apps.php",
                JSONObject()
                    .put("accion", "canjear")
                    .put("codigo", codigo)
                    .put("dispositivo", dispositivo)
                    .put("producto", "BELVERA")
            )
        } catch (e: Exception) {
            // Any failure of the post, whatever its type, is reported with this single message.
            throw IllegalArgumentException(
                "No se pudo activar. Revisa Internet y confirma el código con la administración."
            )
        }
        // optBoolean yields false when "ok" is missing or not a boolean, so an absent flag counts
        // as rejection.
        require(respuesta.optBoolean("ok")) {
            "Código de conexión inválido o desactivado. Confírmalo con la administración."
        }
        // getJSONObject throws JSONException if "ok" is true but "conexion" is absent.
        return ConexionMovil
            .leer(respuesta.getJSONObject("conexion"))
            .validar()
    }
}
