package mx.com.belvera.app

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.ConcurrentHashMap

/**
 * Las llamadas entrantes ante Android: una cuenta de teléfono propia (autogestionada) donde cada llamada de la
 * comunidad es una Connection. Al sonar muestra su aviso a pantalla completa (canal de TelefonoPush, etiqueta
 * "llamada-<id>") que abre TelefonoActivity; rechazarla pasa por TelefonoIncomingWorker.
 */
class CotoConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(cuenta: PhoneAccountHandle?, r: ConnectionRequest): Connection {
        val id = r.extras.getString("llamada").orEmpty()
        return Llamada(applicationContext, id, r.extras.getString("origen").orEmpty()).also { conexiones[id] = it }
    }

    /** Android no la deja sonar (por ejemplo, hay otra llamada): cuenta como rechazada. */
    override fun onCreateIncomingConnectionFailed(cuenta: PhoneAccountHandle?, r: ConnectionRequest) {
        r.extras.getString("llamada")?.let { rechazar(applicationContext, it) }
    }

    class Llamada(private val c: Context, val id: String, val origen: String) : Connection() {
        init {
            connectionProperties = PROPERTY_SELF_MANAGED
            audioModeIsVoip = true
            setAddress(Uri.fromParts("belvera", id, null), TelecomManager.PRESENTATION_ALLOWED)
            setCallerDisplayName(origen, TelecomManager.PRESENTATION_ALLOWED)
            setRinging()
            // Nadie contestó en este teléfono: deja de sonar.
            Handler(Looper.getMainLooper()).postDelayed({ if (state == STATE_RINGING) terminar(id) }, 60_000)
        }

        private fun pantalla(contestar: Boolean) = Intent(c, TelefonoActivity::class.java)
            .putExtra("llamada", id).putExtra("origen", origen).putExtra("contestar", contestar)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        override fun onShowIncomingCallUi() {
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val abrir = PendingIntent.getActivity(c, id.hashCode(), pantalla(false), flags)
            NotificationManagerCompat.from(c).notify("llamada-$id", 0, NotificationCompat.Builder(c, TelefonoPush.CANAL)
                .setSmallIcon(R.drawable.ic_belvera)
                .setContentTitle("Llamada de $origen")
                .setContentText("Llamada de tu comunidad por BelveRa")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(abrir)
                .setFullScreenIntent(abrir, true)
                .addAction(0, "Contestar", PendingIntent.getActivity(c, id.hashCode() + 1, pantalla(true), flags))
                .build())
        }

        override fun onAnswer() = c.startActivity(pantalla(true))
        override fun onReject() { rechazar(c, id) }
        override fun onDisconnect() {
            TelefonoActivity.actual?.takeIf { it.llamadaId == id }?.finalizar("FINALIZADA", "Llamada terminada")
            terminar(id)
        }
    }

    companion object {
        private val conexiones = ConcurrentHashMap<String, Llamada>()

        /** Entrega la llamada a Android como entrante de la cuenta de BelveRa. */
        fun entrante(c: Context, id: String, origen: String) {
            val telecom = c.getSystemService(TelecomManager::class.java)!!
            val cuenta = PhoneAccountHandle(ComponentName(c, CotoConnectionService::class.java), "belvera")
            telecom.registerPhoneAccount(PhoneAccount.builder(cuenta, "BelveRa").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
            telecom.addNewIncomingCall(cuenta, Bundle().apply { putString("llamada", id); putString("origen", origen) })
        }

        /** La llamada se contestó en TelefonoActivity. */
        fun contestada(id: String) = conexiones[id]?.setActive()

        fun terminar(id: String) {
            conexiones.remove(id)?.run {
                setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
                destroy()
            }
        }

        fun cerrarTodas() = conexiones.keys.toList().forEach(::terminar)

        /** El aviso "#coto-llamada:<id>" del chat: TelefonoIncomingWorker comprueba la llamada y la hace sonar. */
        fun avisada(c: Context, id: String) {
            if (!Regex("[a-f0-9]{32}").matches(id)) return
            WorkManager.getInstance(c).enqueueUniqueWork("coto-llamada-$id", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<TelefonoIncomingWorker>().setInputData(workDataOf("llamada" to id)).build())
        }

        private fun rechazar(c: Context, id: String) = WorkManager.getInstance(c).enqueue(
            OneTimeWorkRequestBuilder<TelefonoIncomingWorker>().setInputData(workDataOf("llamada" to id, "rechazar" to true)).build()
        )
    }
}
