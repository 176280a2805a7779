/*
 * Handles one incoming chat message in the background: it checks that a session is stored, loads
 * the message through a receiving repo, and then either hands it to the open chat screen or posts
 * a notification that opens that chat. The chat screen is asked on the main thread, while the
 * loading and notifying run on the IO dispatcher. Failures are retried on the first two attempts,
 * except for IllegalArgumentException and AccesoCotoSuspendido. After that, or for those two, the
 * work ends as success. The repo's chat is closed on every exit once the repo has been opened.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TelefonoChatAvisoWorker(
    c: Context,
    p: WorkerParameters,
) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        var repo: TelefonoRepo? = null

        try {
            // A missing "coto" reads as 0.
            val cotoId = inputData.getLong("coto", 0)
            // Without an id there is nothing to load, so the work fails instead of retrying.
            val mensajeId = inputData.getString("id") ?: return@withContext Result.failure()
            val remitente = inputData.getString("remitente").orEmpty()
            val vault = Vault(applicationContext)
            // With no stored movil there is no session, and success keeps WorkManager from running
            // this again.
            val movil = vault.cargar() ?: return@withContext Result.success()
            // The work stops only when neither an access nor a telefono is stored for this movil.
            if (vault.cargarAcceso(movil) == null && vault.cargarTelefono(movil) == null) {
                return@withContext Result.success()
            }

            repo = TelefonoRepo.paraRecibir(applicationContext)
            val (mensaje, casa, propia) = TelefonoChatRepo.aviso(repo, cotoId, mensajeId, remitente)
            // If the chat screen is open and takes the message, no notification is shown.
            val visible = withContext(Dispatchers.Main) {
                TelefonoChatActivity.actual?.recibir(cotoId, casa, propia) == true
            }
            if (visible) return@withContext Result.success()

            val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
            AvisoCasetaPush.canales(applicationContext)
            val intent = Intent(applicationContext, TelefonoChatActivity::class.java)
                .putExtra("coto", cotoId)
                .putExtra("casa", casa)
                .putExtra("casa_propia", propia)
            // mensajeId.hashCode() gives each message its own request code. FLAG_UPDATE_CURRENT then
            // refreshes the extras of an earlier intent for the same message.
            val pending = PendingIntent.getActivity(
                applicationContext,
                mensajeId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A casa of 0 marks the caseta as the author, so the fixed name is shown instead of
            // the message's autor_nombre.
            val autor = if (casa == 0L) {
                "Caseta"
            } else {
                mensaje.texto("autor_nombre")
            }
            // The tag per message plus id 0 means a repeated aviso of the same message replaces its
            // notification.
            manager.notify(
                "coto-chat-$mensajeId",
                0,
                NotificationCompat.Builder(applicationContext, AvisoCasetaPush.CANAL)
                    .setSmallIcon(R.drawable.ic_belvera)
                    .setContentTitle("Mensaje de $autor")
                    .setContentText(mensaje.texto("texto"))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(mensaje.texto("texto")))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .build(),
            )
            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so attempts 0 and 1 may retry and the third run ends
            // with success.
            if (runAttemptCount < 2 && e !is IllegalArgumentException && e !is AccesoCotoSuspendido) {
                Result.retry()
            } else {
                Result.success()
            }
        } finally {
            // An early return before the repo is opened leaves repo null, so nothing is closed.
            repo?.chat?.cerrar()
        }
    }
}
