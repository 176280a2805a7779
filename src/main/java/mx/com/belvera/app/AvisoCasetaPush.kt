/*
 * Creates a high-importance notification channel with a custom sound, opens that channel's system
 * settings, and turns incoming messages of type cotos_aviso into both an in-app dialog via
 * AvisoVisualCaseta and a system notification. recibir checks the payload, needs stored
 * configuration and access data, makes sure the channel exists through canales, then builds one
 * Intent that both the dialog button and the notification's PendingIntent use. canales must run
 * before notify, because the builder posts to the CANAL channel ID.
 */
package mx.com.belvera.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

object AvisoCasetaPush {
  /**
   * A channel's sound can't be changed by the app once the channel exists, so a different sound or
   * set of attributes needs a new ID.
   */
  const val CANAL = "cotos_avisos_sonido_v2"
  const val ACCION = "BELVERA_CASETA_AVISO"

  fun canales(c: Context) {
    val manager = c.getSystemService(NotificationManager::class.java)!!
    // Returning early when the channel exists means repeated calls from recibir and
    // configurarSonido never overwrite settings the user has changed.
    if (manager.getNotificationChannel(CANAL) != null) return

    // Read before the new channel is created so its sound can be copied below; it is null if the
    // old channel was never created, and then the copy is skipped.
    val antiguo = manager.getNotificationChannel("cotos_avisos")
    val atributos = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val sonido = Uri.parse("android.resource://" + c.packageName + "/raw/aviso_caseta")
    val canal = NotificationChannel(CANAL, "Avisos de caseta", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Avisos y llegadas de tu comunidad · sonido personalizable"
      enableVibration(true)
      setSound(sonido, atributos)
    }
    // Preserva el tono elegido por el residente si este canal reemplaza uno anterior en Android 11+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && antiguo?.hasUserSetSound() == true) {
      canal.setSound(antiguo.sound, antiguo.audioAttributes)
    }
    manager.createNotificationChannel(canal)
  }

  fun configurarSonido(c: Context) {
    canales(c)
    try {
      // Tries this channel's own settings screen first, and falls back to the app-wide
      // notification settings if no activity handles that action.
      c.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
        .putExtra(Settings.EXTRA_CHANNEL_ID, CANAL))
    } catch (_: ActivityNotFoundException) {
      c.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName))
    }
  }

  fun recibir(c: Context, m: RemoteMessage): Boolean {
    // Returns false only for other message types; every cotos_aviso message returns true, even one
    // that is dropped.
    if (m.data["tipo"] != "cotos_aviso") return false
    val aviso = m.data["solicitud"].orEmpty()
    // A missing or non-numeric coto drops the message silently.
    val coto = m.data["coto"]?.toLongOrNull() ?: return true
    // An empty solicitud fails this pattern, which accepts only 32 lowercase hex digits or the
    // dashed UUID form.
    if (coto <= 0 || !aviso.matches(Regex("(?:[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})"))) return true

    val cfg = Vault(c).cargar()
    // Nothing is shown unless both loads succeed; a null from either one ends processing.
    cfg?.let { Vault(c).cargarAcceso(it) } ?: return true
    canales(c)
    // CLEAR_TOP together with SINGLE_TOP delivers to an existing MainActivity instead of stacking
    // a new one.
    val abrir = Intent(c, MainActivity::class.java)
      .setAction(ACCION)
      .putExtra("solicitud", aviso)
      .putExtra("coto", coto.toString())
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    AvisoVisualCaseta.mostrar(
      aviso,
      m.data["titulo"] ?: "Aviso de caseta",
      m.data["mensaje"].orEmpty(),
      abrir
    )
    // Using aviso's hash as the request code keeps a separate PendingIntent for each notice, so
    // FLAG_UPDATE_CURRENT only refreshes the extras of the same notice.
    val pendiente = PendingIntent.getActivity(
      c,
      aviso.hashCode(),
      abrir,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Failures while building or posting are swallowed, and the method still returns true.
    runCatching {
        val notificacion = NotificationCompat.Builder(c, CANAL)
          .setSmallIcon(R.drawable.ic_belvera)
          .setContentTitle(m.data["titulo"] ?: "Aviso de caseta")
          .setContentText(m.data["mensaje"] ?: "Toca para ver el aviso de tu comunidad")
          .setStyle(NotificationCompat.BigTextStyle().bigText(m.data["mensaje"].orEmpty()))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setAutoCancel(true)
          .setContentIntent(pendiente)
          .build()
        // Tagging with aviso and id 0 makes a repeated notice replace its earlier notification.
        c.getSystemService(NotificationManager::class.java)!!.notify(aviso, 0, notificacion)
      }
    return true
  }
}
