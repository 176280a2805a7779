/*
 * Sends JSON POST requests to the community emergency service, tied to the mobile session that
 * Vault loads. preparar saves a per-account record (coto, persona, tipo_persona) in shared
 * preferences under a SHA-256 account key and builds the repo. desde rebuilds the key from the
 * current session, so it needs that saved record. Every action passes through call, which merges
 * auth's fields with the action data and returns the reply only when the status is 2xx and "ok" is
 * true.
 */
package mx.com.belvera.app

import android.content.Context
import android.location.Location
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/** Cliente de la API de emergencias de la comunidad, ligado a la sesión guardada en Vault. */
class EmergenciasRepo private constructor(
    private val contexto: Context,
    val coto: Long,
    private val cuenta: String,
) {
    /**
     * Rechecks the account on each request: the key derived from the current Vault session must
     * equal the one the repo was built with, so switching accounts makes every call fail.
     */
    private fun auth(): JSONObject {
        val vault = Vault(contexto)
        val cuentaMovil = vault.cargar() ?: error("Inicia sesión en tu comunidad.")
        val sesionMovil = vault.cargarAcceso(cuentaMovil) ?: error("Inicia sesión para abrir la emergencia.")
        require(claveCuenta(cuentaMovil, sesionMovil) == cuenta) {
            "La sesión cambió. Vuelve a abrir esta pantalla."
        }
        val guardada = contexto.getSharedPreferences("cotos_emergencias_sesion", Context.MODE_PRIVATE)
            .getString(cuenta, null) ?: error("Abre primero la pantalla principal de MiComunidad.")
        val sesion = JSONObject(guardada)
        // The saved record must belong to this coto, so a repo made with desde for another coto
        // fails here.
        require(sesion.getLong("coto") == coto)
        return sesion.put("servidor", cuentaMovil.id).put("clave", sesionMovil.clave)
    }

    fun call(accion: String, datos: JSONObject = JSONObject()): JSONObject {
        val cuerpo = auth().put("accion", accion)
        // Data keys are copied after auth's fields, so a key with the same name replaces the
        // session value.
        datos.keys().forEach { cuerpo.put(it, datos.get(it)) }
        val conexion = URL("https://api.comunidad.example/cotos/comunidad/index.php")
            .openConnection() as HttpURLConnection
        try {
            conexion.apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 25_000
                // With redirects off, a 3xx status is not 2xx, so the error stream is read and the
                // request fails below.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
            }
            conexion.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            val codigo = conexion.responseCode
            val respuestaTexto = (if (codigo in 200..299) conexion.inputStream
                else conexion.errorStream)?.bufferedReader()?.use { it.readText() }
            // A missing stream or a non-JSON body raises IllegalStateException, while a JSON reply
            // with a non-2xx code or without "ok" true raises IllegalArgumentException with the
            // server's mensaje.
            val respuesta = runCatching { JSONObject(respuestaTexto.orEmpty()) }.getOrNull()
                ?: error("El servicio no respondió correctamente. No repitas la alerta sin revisar su estado.")
            require(codigo in 200..299 && respuesta.optBoolean("ok")) {
                respuesta.optString("mensaje", "No se pudo confirmar la operación.")
            }
            return respuesta
        } finally {
            conexion.disconnect()
        }
    }

    fun inicio() = call("inicio")
    fun historial() = call("historial")
    fun detalle(id: String, desde: Long = 0) =
        call("detalle", JSONObject().put("id", id).put("desde", desde))

    fun activar(casa: Long): JSONObject {
        // Reutiliza el id de una solicitud pendiente reciente de la misma casa.
        val prefs = contexto.getSharedPreferences("cotos_emergencias_solicitudes", Context.MODE_PRIVATE)
        val clave = "$cuenta:$casa"
        val pendiente = prefs.getString(clave, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A retry within 10 minutes reuses the saved id, so an entry written 4 minutes ago sends
        // the same id again. At 10 minutes or more, or with an unreadable entry, a new
        // 32-character hex UUID is made.
        val id = if (pendiente != null &&
            System.currentTimeMillis() - pendiente.optLong("t") < 10 * 60_000
        ) pendiente.optString("id") else UUID.randomUUID().toString().replace("-", "")
        // The entry is committed before the request, and a failed commit stops here. If call
        // throws, the removal below is skipped, so the entry stays for the next attempt.
        check(prefs.edit().putString(
            clave,
            JSONObject().put("id", id).put("t", System.currentTimeMillis()).toString(),
        ).commit())
        val respuesta = call("activar", JSONObject().put("id", id).put("casa", casa))
        prefs.edit().remove(clave).apply()
        return respuesta.getJSONObject("emergencia")
    }

    fun mensaje(id: String, mid: String, texto: String) =
        call("mensaje", JSONObject().put("id", id).put("mensaje_id", mid).put("texto", texto))

    fun cerrar(id: String, motivo: String) =
        call("cerrar", JSONObject().put("id", id).put("motivo", motivo))

    /**
     * Without a reported accuracy, precision is sent as 10,000 instead of being left out.
     */
    fun ubicacion(id: String, l: Location) = call(
        "ubicacion",
        JSONObject()
            .put("id", id)
            .put("latitud", l.latitude)
            .put("longitud", l.longitude)
            .put("precision", if (l.hasAccuracy()) l.accuracy.toDouble() else 10_000.0),
    )

    // Las acciones que usa la tarjeta de Inicio (EmergenciasInicio), fuera del hilo principal.
    suspend fun acceder(incluir: Boolean = false) = withContext(Dispatchers.IO) { if (incluir) historial() else inicio() }
    suspend fun panel() = withContext(Dispatchers.IO) { inicio() }
    suspend fun registrar(casa: Long) = withContext(Dispatchers.IO) { activar(casa) }
    suspend fun ocultar(evento: JSONObject) = withContext(Dispatchers.IO) { call("retirar", JSONObject().put("id", evento.getString("id"))) }

    companion object {
        /**
         * Produces the 64-character hex SHA-256 of server id, lowercased name, member and
         * administration, so names that differ only in case give the same key.
         */
        private fun claveCuenta(conexion: ConexionMovil, sesion: Vault.Acceso): String =
            MessageDigest.getInstance("SHA-256").digest(
                "${conexion.id}|${sesion.nombre.lowercase()}|${sesion.miembro}|${sesion.administracion}"
                    .toByteArray(),
            ).joinToString("") { "%02x".format(it) }

        fun preparar(
            c: Context,
            cfg: ConexionMovil,
            coto: Long,
            u: Usuario,
        ): EmergenciasRepo {
            // Esta sesión debe existir; el backend no se contacta en este paso.
            val sesion = Vault(c).cargarAcceso(cfg)
                ?: error("Inicia sesión para usar emergencias.")
            val cuenta = claveCuenta(cfg, sesion)
            // The record is saved with apply, so no write failure is reported here. auth reads it
            // back on every call by the same key.
            c.getSharedPreferences("cotos_emergencias_sesion", Context.MODE_PRIVATE).edit()
                .putString(
                    cuenta,
                    JSONObject()
                        .put("coto", coto)
                        .put("persona", u.id)
                        .put("tipo_persona", u.tipo)
                        .toString(),
                ).apply()
            return EmergenciasRepo(c.applicationContext, coto, cuenta)
        }

        /**
         * Takes the account that Vault currently loads, not a given one. Later calls fail unless
         * preparar saved a record for that key.
         */
        fun desde(c: Context, coto: Long): EmergenciasRepo {
            val vault = Vault(c)
            val cuentaMovil = vault.cargar() ?: error("Inicia sesión.")
            val sesion = vault.cargarAcceso(cuentaMovil) ?: error("Inicia sesión.")
            return EmergenciasRepo(c.applicationContext, coto, claveCuenta(cuentaMovil, sesion))
        }
    }
}
