/*
 * Handles an incoming call in the background, taking the call id from the "llamada" input. When
 * the "rechazar" flag is set, it rejects the call, ignoring errors, cancels its notification and
 * ends the connection. Otherwise it loads the call and hands it to the connection service with a
 * caller label.
 */
package mx.com.belvera.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Procesa en segundo plano una llamada recibida: la rechaza o la entrega a CotoConnectionService como entrante. */
class TelefonoIncomingWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val id = inputData.getString("llamada") ?: return@withContext Result.failure()
            val repo = TelefonoRepo.paraRecibir(applicationContext)
            if (inputData.getBoolean("rechazar", false)) {
                runCatching { repo.rechazar(id) }
                TelefonoPush.cancelar(applicationContext, id)
                CotoConnectionService.terminar(id)
                return@withContext Result.success()
            }
            val llamada = repo.entrante(id)
            // ADMIN uses nombre_origen, or "Administración" when that is blank. CASETA becomes
            // "Caseta", and any other type becomes "Casa" plus the origin house.
            val origen = if (llamada.texto("origen_tipo") == "ADMIN") llamada.texto("nombre_origen").ifBlank { "Administración" } else if (llamada.texto("origen_tipo") == "CASETA") "Caseta" else "Casa ${llamada.texto("casa_origen")}"
            CotoConnectionService.entrante(applicationContext, id, origen)
            // Any exception still returns success, so WorkManager does not retry the work.
            Result.success()
        } catch (_: Exception) { Result.success() }
    }
}
