/*
 * Joins the current user of a coto to the community notices API, then sends device registrations
 * and notices through it. registrar and avisar call preparar first. preparar makes sure the local
 * configuration and user rows exist, stores their identifiers in shared preferences and posts
 * residente.entrar. Every request goes through post, which keeps the session cookie that the three
 * synchronized methods share.
 */
package mx.com.belvera.app

import android.content.Context
import mx.com.nornelia.inmueblespush.InmueblesPush
import mx.com.belvera.shared.Usuario
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Cliente móvil de avisos comunitarios; conserva la cookie de sesión de la API. */
class ComunidadAvisos(private val context: Context, private val db: CotoSql, private val coto: Long, private val usuario: Usuario, private val chat: ChatCoto, private val vault: Vault) {
    /**
     * Empty means not prepared. preparar runs its full sequence on each call until a response sets
     * this value, and a 401 or 403 empties it again.
     */
    private var cookie = ""
    val jid get() = chat.jid

    @Synchronized fun preparar() {
        if (cookie.isNotEmpty()) return
        var conf = db.query("SELECT comunidad FROM cotos_publicidad_configuracion WHERE idcoto=%s", listOf(coto)).singleOrNull()
        if (conf == null) {
            // Inserts a fresh 32-hex comunidad and a 64-hex moderacion with INSERT IGNORE. If
            // another writer created the row first, the re-read returns that row; single() throws
            // if the row is still absent.
            db.execute("INSERT IGNORE INTO cotos_publicidad_configuracion(idcoto,comunidad,moderacion,creado) VALUES(%s,%s,%s,NOW())", listOf(coto, UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")))
            conf = db.query("SELECT comunidad FROM cotos_publicidad_configuracion WHERE idcoto=%s", listOf(coto)).single()
        }
        // INSERT IGNORE keeps an existing row, so propietario is generated once per coto, tipo and
        // user, and the query below returns the same value on later calls.
        db.execute("INSERT IGNORE INTO cotos_publicidad_usuarios(idcoto,tipo,idusuario,propietario,creado) VALUES(%s,%s,%s,%s,NOW())", listOf(coto, usuario.tipo, usuario.id, UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")))
        val propietario = db.query("SELECT propietario FROM cotos_publicidad_usuarios WHERE idcoto=%s AND tipo=%s AND idusuario=%s", listOf(coto, usuario.tipo, usuario.id)).single()["propietario"].toString()
        // The ads catalogue (mx.com.nornelia.publicidad.MercadoPerfil.local) reads the same keys.
        context.getSharedPreferences("mercado_perfil", Context.MODE_PRIVATE).edit().putString("comunidad", conf["comunidad"].toString()).putString("propietario", propietario).putString("tipo_autor", usuario.tipo).apply()
        chat.mantener()
        post(JSONObject().put("accion","residente.entrar").put("jid",chat.jid).put("clave_chat",vault.claveChat()).put("propietario",propietario).put("comunidad",conf["comunidad"].toString()).put("nombre",usuario.nombre))
    }
    /**
     * Writes accion into the caller's JSONObject. d must hold dispositivo, and the response must
     * hold secreto and jid; otherwise getString throws JSONException before InmueblesPush receives
     * anything.
     */
    @Synchronized fun registrar(d: JSONObject) { preparar(); val r = post(d.put("accion","registrar_dispositivo")); InmueblesPush.recibirRegistro(context, JSONObject().put("dispositivo",d.getString("dispositivo")).put("secreto",r.getString("secreto")).put("jid",r.getString("jid")).toString()) }
    /**
     * message is sent under the mensaje_id key.
     */
    @Synchronized fun avisar(to: String, conversation: String, message: String) { preparar(); post(JSONObject().put("accion","comunidad.avisar").put("destino",to).put("conversacion",conversation).put("mensaje_id",message)) }
    /**
     * Throws IllegalArgumentException on a non-2xx code or a body without ok true, carrying the
     * server's mensaje or a default text. The connection is disconnected in every case.
     */
    private fun post(d: JSONObject): JSONObject {
        val c = URL("https://servicio.example/api/inmuebles/index.php").openConnection() as HttpURLConnection
        // Only the name=value before the first ';' of Set-Cookie is kept. A redirect counts as
        // non-2xx and throws IllegalArgumentException. An empty body throws JSONException, after a
        // 401/403 has already cleared the cookie.
        try { c.requestMethod="POST"; c.connectTimeout=8000; c.readTimeout=15000; c.instanceFollowRedirects=false; c.setRequestProperty("Content-Type","application/json"); if(cookie.isNotEmpty()) c.setRequestProperty("Cookie",cookie); c.doOutput=true; c.outputStream.use { it.write(d.toString().toByteArray()) }; val code=c.responseCode; c.getHeaderField("Set-Cookie")?.let { cookie=it.substringBefore(';') }; if(code==401||code==403) cookie=""; val r=JSONObject((if(code in 200..299)c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()); if(code !in 200..299||!r.optBoolean("ok")) throw IllegalArgumentException(r.optString("mensaje","No se pudo activar el aviso")); return r }
        finally { c.disconnect() }
    }
}
