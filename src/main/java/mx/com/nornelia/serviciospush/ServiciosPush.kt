package mx.com.nornelia.serviciospush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Avisos de Servicios de la Comunidad. La página pide el registro (registrar): recibe el token de este
 * teléfono en window.registrarDispositivo(token, jid), lo da de alta en su servicio y devuelve el
 * registro (dispositivo, secreto, jid) a recibirRegistro. Un push "servicios_aviso" para ese JID abre la
 * pantalla de servicios en su cotización.
 */
object ServiciosPush {
    const val CANAL = "servicios_avisos"

    fun canales(c: Context) {
        c.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CANAL, "Servicios de la comunidad", NotificationManager.IMPORTANCE_DEFAULT))
    }

    private fun prefs(c: Context) = c.getSharedPreferences("servicios_push", Context.MODE_PRIVATE)

    fun registrar(c: Context, web: WebView, jid: String) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            web.evaluateJavascript("window.registrarDispositivo&&window.registrarDispositivo(" + JSONObject.quote(token) + "," + JSONObject.quote(jid) + ")", null)
        }
    }

    fun cerrar(c: Context) = prefs(c).edit().remove("registro").apply()

    fun recibirRegistro(c: Context, raw: String) {
        val r = JSONObject(raw)
        require(r.optString("dispositivo").isNotBlank() && r.optString("jid").isNotBlank())
        prefs(c).edit().putString("registro", r.toString()).apply()
    }

    /** Falso si el push no es de este tipo; uno para otro JID o sin registro se descarta. */
    fun recibir(c: Context, data: Map<String, String>): Boolean {
        if (data["tipo"] != "servicios_aviso") return false
        val registro = prefs(c).getString("registro", null)?.let { JSONObject(it) } ?: return true
        if (data["jid"] != registro.optString("jid")) return true
        canales(c)
        val cotizacion = data["cotizacion"].orEmpty().takeIf { it.matches(Regex("[a-f0-9]{32}")) }
        val abrir = Intent().setClassName(c.packageName, "mx.com.belvera.app.ServiciosComunidadActivity")
            .putExtra("cotizacion", cotizacion).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val notificacion = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(data["titulo"] ?: "Servicios de la comunidad")
            .setContentText(data["mensaje"].orEmpty())
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(c, (cotizacion ?: "servicios").hashCode(), abrir, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        c.getSystemService(NotificationManager::class.java)!!.notify("servicios-${cotizacion.orEmpty()}", 0, notificacion.build())
        return true
    }
}
