/*
 * Checks a chat aviso payload and enqueues a TelefonoChatAvisoWorker for it, keyed by message id.
 * The KEEP policy means a repeated aviso for an id whose work is still pending or running is
 * dropped.
 */
package mx.com.belvera.app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

object TelefonoChatAvisos {
    fun recibir(
        c: Context,
        coto: Long,
        id: String,
        remitente: String,
    ) {
        // Bad input is ignored silently. The id must be exactly 32 lowercase hex characters, so an
        // uppercase id returns here.
        if (coto <= 0 || !Regex("[a-f0-9]{32}").matches(id) || remitente.isBlank()) return
        val worker = OneTimeWorkRequestBuilder<TelefonoChatAvisoWorker>()
            .setInputData(workDataOf(
                "coto" to coto,
                "id" to id,
                "remitente" to remitente,
            ))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(c).enqueueUniqueWork(
            "coto-chat-$id",
            ExistingWorkPolicy.KEEP,
            worker,
        )
    }
}
