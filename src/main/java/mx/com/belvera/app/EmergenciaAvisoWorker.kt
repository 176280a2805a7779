/*
 * Runs in the background on the IO dispatcher and turns a pushed event or emergency id into a
 * local notification. Work is dropped unless the stored session id equals the "servidor" input.
 * Class "EVENTO" loads the event list and posts a plain notice. Other classes load the emergency
 * detail, cancel any shown notice when the user is its author or it is no longer open, and show a
 * new notice otherwise. Any exception leads to a retry, and after a few failed attempts the work
 * ends as success.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EmergenciaAvisoWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Without a saved session there is nothing to notify, so the work finishes without
            // retrying.
            val sesion = Vault(applicationContext).cargar() ?: return@withContext Result.success()
            if (sesion.id != inputData.getString("servidor")) return@withContext Result.success()
            val coto = inputData.getLong("coto", 0)
            val evento = inputData.getString("evento").orEmpty(); val clase = inputData.getString("clase").orEmpty()
            val repo = EmergenciasRepo.desde(applicationContext, coto)
            if (clase == "EVENTO") {
                // On API 33 and later, missing notification permission ends the event branch
                // quietly as success.
                if (Build.VERSION.SDK_INT >= 33 && applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return@withContext Result.success()
                val eventos = repo.inicio().optJSONArray("eventos") ?: return@withContext Result.success()
                val item = (0 until eventos.length()).map { eventos.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == evento } ?: return@withContext Result.success()
                // The request code comes from the event id, so each event gets its own pending
                // intent.
                val intent = PendingIntent.getActivity(applicationContext, evento.hashCode(), Intent(applicationContext, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                AvisoCasetaPush.canales(applicationContext)
                // Tag "evento-<id>" with id 0 makes a repeated push for the same event replace its
                // notification.
                NotificationManagerCompat.from(applicationContext).notify(
                    "evento-$evento", 0,
                    NotificationCompat.Builder(applicationContext, "cotos_avisos_sonido_v2").setSmallIcon(R.drawable.ic_belvera)
                        .setContentTitle(item.optString("titulo")).setContentText(item.optString("detalle"))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("detalle")))
                        .setContentIntent(intent).setAutoCancel(true).build()
                )
                return@withContext Result.success()
            }
            val d = repo.detalle(evento); val e = d.getJSONObject("emergencia")
            if (d.optBoolean("es_autor")) { EmergenciaAvisos.cancelar(applicationContext, evento); return@withContext Result.success() }
            if (e.optString("estado") != "ABIERTA") { EmergenciaAvisos.cancelar(applicationContext, evento); return@withContext Result.success() }
            // A missing "segundos_activa" counts as Long.MAX_VALUE, so it is skipped; e.g. 200 s
            // is skipped, 120 s continues.
            if (clase == "PANICO" && (e.optLong("segundos_activa", Long.MAX_VALUE) > 180)) return@withContext Result.success()
            val estado = applicationContext.getSharedPreferences("cotos_emergencia_vistas", Context.MODE_PRIVATE)
            val claveVista = "${sesion.id}:$evento"
            // Key "<session>:<event>" shows a panic alert once per session and event; the flag is
            // written with a synchronous `commit` before the notice is shown.
            if (clase == "PANICO" && estado.getBoolean(claveVista, false)) return@withContext Result.success()
            if (clase == "PANICO") estado.edit().putBoolean(claveVista, true).commit()
            val titulo = if (clase == "PANICO") "🚨 Ayuda · Casa ${e.optString("casa")}" else "Chat de emergencia · Casa ${e.optString("casa")}"
            val cuerpo = if (clase == "PANICO") "${e.optString("autor_nombre")} solicita ayuda. Abre el chat y consulta su ubicación." else "Hay un nuevo mensaje del grupo."
            EmergenciaAvisos.mostrar(applicationContext, coto, evento, clase, titulo, cuerpo)
            // Si la app está visible, el chat de la emergencia se abre directamente.
            if (clase == "PANICO") {
                // Runs on the main dispatcher, and only for panic alerts.
                withContext(Dispatchers.Main) { EmergenciaAvisos.abrirSiVisible(coto, evento) }
            }
            Result.success()
        } catch (e: Exception) {
            // `runAttemptCount` starts at 0, so the first two failures retry and the third ends
            // the work as success.
            if (runAttemptCount < 2) Result.retry() else Result.success()
        }
    }
}
