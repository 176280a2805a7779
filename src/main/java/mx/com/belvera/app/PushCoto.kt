package mx.com.belvera.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mx.com.nornelia.inmueblespush.InmueblesPush
import mx.com.nornelia.serviciospush.ServiciosPush

/** Recibe los push de la app y entrega cada tipo a quien lo atiende. */
class PushCoto : FirebaseMessagingService() {
    override fun onMessageReceived(m: RemoteMessage) {
        if (AvisoCasetaPush.recibir(this, m)) return
        if (EmergenciaAvisos.recibir(this, m.data)) return
        val d = m.data
        if (d["tipo"] == "cotos_chat") TelefonoChatAvisos.recibir(this, d["coto"]?.toLongOrNull() ?: 0, d["id"].orEmpty(), d["remitente"].orEmpty())
        else ServiciosPush.recibir(this, d) || InmueblesPush.recibir(this, d)
    }
}
