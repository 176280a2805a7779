package mx.com.belvera.app

import android.content.Context
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Lo que la app recuerda en el teléfono: la conexión a la comunidad, la sesión (propietario,
 * miembro o administración), el empleado de caseta, la cuenta del teléfono y la clave del chat.
 * Cada sesión queda ligada al id de la conexión con que se abrió; con otra conexión no se carga.
 */
class Vault(c: Context) {
    private val prefs = c.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE)

    /** id es el del titular, miembro o empleado, para revalidar la sesión al volver a abrir la app. */
    data class Acceso(val nombre: String, val clave: String, val miembro: Boolean, val administracion: Boolean, val id: Long = 0)

    fun cargar(): ConexionMovil? = prefs.getString("conexion", null)?.let { ConexionMovil.leer(JSONObject(it)) }

    /** Otra conexión deja sin efecto las sesiones guardadas, que ya no coinciden con su id. */
    fun guardar(cfg: ConexionMovil) = prefs.edit().putString("conexion", cfg.json().toString()).putBoolean("demo", false).apply()

    /** La comunidad demo no tiene servidor: no se guarda como conexión, así nada intenta conectarse a ella. */
    var demo: Boolean
        get() = prefs.getBoolean("demo", false)
        set(v) = prefs.edit().remove("conexion").putBoolean("demo", v).apply()

    fun borrar() = prefs.edit().remove("conexion").remove("demo").remove("acceso").remove("empleado").remove("telefono").apply()

    fun cargarAcceso(cfg: ConexionMovil) = leer("acceso", cfg)
    fun guardarAcceso(cfg: ConexionMovil, a: Acceso) = escribir("acceso", cfg, a)
    fun borrarAcceso() = prefs.edit().remove("acceso").apply()

    fun cargarEmpleado(cfg: ConexionMovil) = leer("empleado", cfg)
    fun guardarEmpleado(cfg: ConexionMovil, nombre: String, clave: String) = escribir("empleado", cfg, Acceso(nombre, clave, false, false))
    fun borrarEmpleado() = prefs.edit().remove("empleado").apply()

    fun cargarTelefono(cfg: ConexionMovil) = leer("telefono", cfg)
    fun borrarTelefono() = prefs.edit().remove("telefono").apply()

    /** Clave del chat de este teléfono: se crea una sola vez, aunque varios hilos la pidan a la vez, y se conserva. */
    fun claveChat(): String = synchronized(Vault::class.java) { prefs.getString("clave_chat", null) ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }.also { prefs.edit().putString("clave_chat", it).apply() } }

    private fun leer(k: String, cfg: ConexionMovil): Acceso? = prefs.getString(k, null)?.let { JSONObject(it) }
        ?.takeIf { it.optString("conexion") == cfg.id }
        ?.let { Acceso(it.getString("nombre"), it.getString("clave"), it.optBoolean("miembro"), it.optBoolean("administracion"), it.optLong("id")) }

    private fun escribir(k: String, cfg: ConexionMovil, a: Acceso) = prefs.edit().putString(k, JSONObject().put("conexion", cfg.id)
        .put("nombre", a.nombre).put("clave", a.clave).put("miembro", a.miembro).put("administracion", a.administracion).put("id", a.id).toString()).apply()
}
