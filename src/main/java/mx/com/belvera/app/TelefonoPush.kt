package mx.com.belvera.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat

/**
 * Avisos del teléfono: el canal de llamadas entrantes, el registro de este teléfono para recibir los
 * avisos de sus casas (sus mensajes y llamadas llegan por el chat) y la cancelación del aviso de una llamada.
 */
object TelefonoPush {
    const val CANAL = "cotos_llamadas"

    fun canales(c: Context) {
        c.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CANAL, "Llamadas de la comunidad", NotificationManager.IMPORTANCE_HIGH))
    }

    /** Registra en otro hilo; aviso recibe el resultado en el hilo principal. */
    fun registrar(c: Context, aviso: (String) -> Unit = {}) {
        val principal = Handler(Looper.getMainLooper())
        Thread({
            val r = runCatching {
                val operador = TelefonoSesion.operador
                if (operador != null) operador.preparar(c)
                else TelefonoRepo.paraRecibir(c).let { t -> try { t.preparar(c) } finally { t.chat.cerrar() } }
            }
            principal.post { aviso(r.fold({ "Este teléfono recibirá los avisos de tu comunidad." }, { it.mensaje() })) }
        }, "Coto-Push-Registrar").start()
    }

    /** Quita el aviso de la llamada (etiqueta "llamada-<id>"). */
    fun cancelar(c: Context, llamada: String) = NotificationManagerCompat.from(c).cancel("llamada-$llamada", 0)
}
