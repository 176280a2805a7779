/*
 * Handles community emergency alerts on the device. It checks incoming push data, passes valid
 * alerts to a background worker, posts the resulting notifications, and can open the alert screen
 * over whichever activity is in front. recibir validates the payload and enqueues one unique
 * EmergenciaAvisoWorker job per server, class and reference. mostrar builds the notification,
 * using the siren channel and a full-screen intent only for PANICO. The visible field is shared
 * state, and instalar must register the lifecycle callbacks before abrirSiVisible can find an
 * activity, while configurar shows channel and permission status with shortcuts to the matching
 * settings.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.lang.ref.WeakReference

object EmergenciaAvisos {
    const val CANAL = "cotos_emergencias_v1"
    // Activity currently in the foreground, tracked by the lifecycle callbacks
    private var visible = WeakReference<Activity?>(null)

    fun instalar(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { visible = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {
                // Clears only when the paused activity is the one stored, so a late pause from an
                // older activity does not wipe a newer activity's reference.
                if (visible.get() === activity) visible.clear()
            }
            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, out: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    fun abrirSiVisible(coto: Long, id: String) {
        // Returns without doing anything when no activity is resumed or the weakly held activity
        // has been collected.
        val activity = visible.get() ?: return
        // Skips finishing or destroyed activities, and an EmergenciaActivity already showing this
        // same emergency id, so a repeated alert does not open a second copy on top.
        if (activity.isFinishing || activity.isDestroyed ||
            (activity is EmergenciaActivity && activity.intent.getStringExtra("emergencia") == id)
        ) return
        EmergenciaActivity.abrir(activity, coto, id, true)
    }

    fun canales(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        // Android keeps the sound, vibration and importance from the first creation of a channel
        // id and ignores later changes to them, which is why configurar reads the channel back
        // instead of trusting these values.
        NotificationChannel(CANAL, "Emergencias de mi comunidad", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Sirena para alertas activadas por residentes"
            enableVibration(true)
            // Timings in milliseconds alternate off and on: no delay, vibrate 500, pause 200,
            // vibrate 500, pause 200, vibrate 1000.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 1000)
            setSound(
                Uri.parse("android.resource://${c.packageName}/raw/sirena_coto"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            manager.createNotificationChannel(this)
        }
    }

    fun configurar(c: Context) {
        canales(c)
        val manager = c.getSystemService(NotificationManager::class.java)!!
        val channel = manager.getNotificationChannel(CANAL)
        val on = NotificationManagerCompat.from(c).areNotificationsEnabled()
        // canUseFullScreenIntent exists only from API 34, so below that the permission is treated
        // as granted.
        val full = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()
        val status = "Notificaciones: ${if (on) "permitidas" else "desactivadas"}" +
            "\nSonido: ${if (channel.sound != null && channel.importance >= NotificationManager.IMPORTANCE_HIGH) "configurado" else "revisar en ajustes"}" +
            "\nPantalla completa: ${if (full) "permitida" else "requiere permiso"}"
        DialogoTarjetas(c)
            .setTitle("Avisos de emergencia")
            .setMessage(status)
            .opcionesTarjetas(
                arrayOf("Notificaciones y sonido", "Pantalla completa", "Registrar este teléfono para avisos", "Volver")
            ) { _, item ->
                when (item) {
                    0 -> c.startActivity(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, CANAL)
                    )
                    1 -> if (Build.VERSION.SDK_INT >= 34) c.startActivity(
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${c.packageName}"))
                    ) else Toast.makeText(c, "Pantalla completa disponible. Android decide cómo mostrar la alerta.", Toast.LENGTH_LONG).show()
                    2 -> TelefonoPush.registrar(c) { message ->
                        Toast.makeText(c, message, Toast.LENGTH_LONG).show()
                    }
                }
            }.show()
    }

    fun recibir(c: Context, data: Map<String, String>): Boolean {
        // Returns false only for payloads of another type, so the caller can handle those
        // elsewhere; emergency payloads return true even when they are dropped.
        if (data["tipo"] != "cotos_emergencia") return false
        // With no stored connection or a non-numeric coto, the message is consumed and ignored.
        val conexion = Vault(c).cargar() ?: return true
        val coto = data["coto"]?.toLongOrNull() ?: return true
        val evento = data["evento"].orEmpty()
        val referencia = data["referencia"].orEmpty()
        val clase = data["clase"].orEmpty()
        val clases = setOf("PANICO", "CIERRE", "CHAT", "EVENTO")
        // The event id must be a 32-character lowercase hex string
        if (!Regex("[a-f0-9]{32}").matches(evento) || clase !in clases) return true
        val request = OneTimeWorkRequestBuilder<EmergenciaAvisoWorker>()
            .setInputData(workDataOf(
                "coto" to coto,
                "evento" to evento,
                "clase" to clase,
                "referencia" to referencia,
                "servidor" to conexion.id
            ))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // KEEP with this name means a duplicate push for the same server, class and reference is
        // ignored while the first job is still pending or running.
        WorkManager.getInstance(c).enqueueUniqueWork(
            "ec-emergencia-${conexion.id}-$clase-$referencia", ExistingWorkPolicy.KEEP, request)
        return true
    }

    fun cancelar(c: Context, id: String) {
        // Both tags are cancelled because mostrar posts under one or the other depending on
        // whether the alert is PANICO.
        NotificationManagerCompat.from(c).cancel("emergencia-$id", 0)
        NotificationManagerCompat.from(c).cancel("chat-emergencia-$id", 0)
    }

    fun mostrar(
        c: Context,
        coto: Long,
        id: String,
        tipo: String,
        titulo: String,
        texto: String
    ) {
        // On API 33 and later, nothing is posted without the POST_NOTIFICATIONS permission.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        canales(c)
        val intent = PendingIntent.getActivity(
            c,
            id.hashCode(),
            Intent(c, EmergenciaActivity::class.java)
                .putExtra("coto", coto)
                .putExtra("emergencia", id)
                .putExtra("sonar", tipo == "PANICO")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val panico = tipo == "PANICO"
        // Only PANICO goes to the siren channel that canales creates; every other class posts to
        // the channel named here.
        val channelId = if (panico) CANAL else "cotos_avisos_sonido_v2"
        val builder = NotificationCompat.Builder(c, channelId)
            .setSmallIcon(R.drawable.ic_belvera)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(if (panico) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // The full-screen intent is attached only for PANICO, and on API 34 and later only while
        // the user still allows it.
        if (panico && (Build.VERSION.SDK_INT < 34 || c.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent())) {
            builder.setFullScreenIntent(intent, true)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            !NotificationManagerCompat.from(c).areNotificationsEnabled()
        ) return
        // A tag plus the fixed id 0 means a new alert for the same emergency and kind replaces the
        // earlier notification instead of adding another.
        NotificationManagerCompat.from(c).notify(
            if (panico) "emergencia-$id" else "chat-emergencia-$id",
            0,
            builder.build()
        )
    }
}
