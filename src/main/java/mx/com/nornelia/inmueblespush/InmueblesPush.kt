package mx.com.nornelia.inmueblespush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * Avisos del tablero de la comunidad: el registro de este teléfono en el servicio de inmuebles
 * (dispositivo, secreto y JID, que entrega ComunidadAvisos) y los mensajes que llegan por push
 * (tipo "comunidad_mensaje", para ese JID) o por el chat.
 */
object InmueblesPush {
    const val CANAL = "comunidad_mensajes"

    fun canales(c: Context) {
        c.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CANAL, "Mensajes de la comunidad", NotificationManager.IMPORTANCE_DEFAULT))
    }

    private fun prefs(c: Context) = c.getSharedPreferences("inmuebles_push", Context.MODE_PRIVATE)

    fun recibirRegistro(c: Context, json: String) {
        val r = JSONObject(json)
        require(r.optString("dispositivo").isNotBlank() && r.optString("secreto").isNotBlank() && r.optString("jid").isNotBlank())
        prefs(c).edit().putString("registro", r.toString()).apply()
    }

    /** Falso si el push no es de este tipo; uno para otro JID se descarta. */
    fun recibir(c: Context, data: Map<String, String>): Boolean {
        if (data["tipo"] != "comunidad_mensaje") return false
        val registro = prefs(c).getString("registro", null)?.let { JSONObject(it) } ?: return true
        if (data["jid"] != registro.optString("jid")) return true
        mostrar(c, data["conversacion"].orEmpty(), data["mensaje"].orEmpty())
        return true
    }

    fun mostrar(c: Context, conversacion: String, texto: String) {
        canales(c)
        val abrir = c.packageManager.getLaunchIntentForPackage(c.packageName)
        val notificacion = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Mensaje de la comunidad")
            .setContentText(texto.ifBlank { "Tienes un mensaje nuevo." })
            .setAutoCancel(true)
        if (abrir != null) notificacion.setContentIntent(PendingIntent.getActivity(c, conversacion.hashCode(), abrir, PendingIntent.FLAG_IMMUTABLE))
        c.getSystemService(NotificationManager::class.java)!!.notify("comunidad-$conversacion", 0, notificacion.build())
    }
}
