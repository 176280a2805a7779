package mx.com.belvera.app

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import mx.com.nornelia.inmueblespush.InmueblesPush
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart

/**
 * Cliente XMPP del teléfono en el dominio del chat. La cuenta es de este teléfono: su nombre sale de la
 * clave de chat de Vault y se crea por registro en banda (XEP-0077) la primera vez que se conecta.
 * Los avisos viajan como mensajes con etiqueta: "#coto-chat:<coto>:<id>" (mensaje guardado en
 * cotos_telefono_mensajes), "#coto-llamada:<id>" (llamada entrante) y "#ec-comunidad:<conversación>"
 * (mensaje del tablero de la comunidad).
 */
class ChatCoto(context: Context, vault: Vault) {
    private val contexto = context.applicationContext
    private val clave = vault.claveChat()
    private val usuario = MessageDigest.getInstance("SHA-256").digest(clave.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(32)
    val jid = "$usuario@$DOMINIO"
    private var conexion: XMPPTCPConnection? = null

    /** Conecta (y crea la cuenta si aún no existe); bloquea, no se llama en el hilo principal. */
    @Synchronized fun mantener() {
        if (conexion?.isAuthenticated == true) return
        cerrar()
        var c = conectar()
        try {
            c.login()
        } catch (e: SASLErrorException) {
            // Cuenta inexistente: se registra con la clave de este teléfono y entra. Si ya existe (la otra conexión
            // del teléfono la creó un momento antes), entra con ella; una conexión que falla no queda abierta.
            c.disconnect()
            c = conectar()
            try {
                try {
                    AccountManager.getInstance(c).createAccount(Localpart.from(usuario), clave)
                } catch (e: XMPPException.XMPPErrorException) {
                    if (e.stanzaError.condition != StanzaError.Condition.conflict) throw e
                }
                c.login()
            } catch (e: Exception) {
                c.disconnect()
                throw e
            }
        }
        c.addAsyncStanzaListener({ recibir(it as Message) }, StanzaTypeFilter.MESSAGE)
        conexion = c
    }

    private fun conectar() = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(DOMINIO).setHost(DOMINIO).setPort(5222)
            .setUsernameAndPassword(usuario, clave)
            // Cada instancia tiene su recurso, así una no desplaza a otra del mismo teléfono.
            .setResource("belvera-" + UUID.randomUUID().toString().take(8))
            .build()
    ).apply { connect() }

    private fun enviar(destino: String, texto: String, id: String? = null) {
        mantener()
        val c = conexion ?: throw SmackException.NotConnectedException()
        val m = if (id != null) StanzaBuilder.buildMessage(id) else c.stanzaFactory.buildMessageStanza()
        c.sendStanza(m.to(JidCreate.entityBareFrom(destino)).ofType(Message.Type.chat).setBody(texto).build())
    }

    /** Mensaje del tablero de la comunidad; lanza si no se pudo entregar al servidor. */
    fun enviarComunidad(destino: String, texto: String, id: String) = enviar(destino, texto, id)

    /** Avisa de un mensaje guardado a cada JID; devuelve a cuántos se entregó al servidor. */
    fun avisarChat(coto: Long, id: String, jids: List<String>): Int =
        jids.count { runCatching { enviar(it, "#coto-chat:$coto:$id") }.isSuccess }

    /** Hace sonar un teléfono destino de la llamada. */
    fun avisarLlamada(id: String, destino: String) = enviar(destino, "#coto-llamada:$id")

    private fun recibir(m: Message) {
        val texto = m.body ?: return
        val remitente = m.from?.toString().orEmpty()
        when {
            texto.startsWith("#coto-chat:") -> texto.removePrefix("#coto-chat:").split(':').let {
                TelefonoChatAvisos.recibir(contexto, it[0].toLongOrNull() ?: 0, it.getOrElse(1) { "" }, remitente)
            }
            texto.startsWith("#coto-llamada:") -> CotoConnectionService.avisada(contexto, texto.removePrefix("#coto-llamada:"))
            texto.startsWith("#ec-comunidad:") -> InmueblesPush.mostrar(contexto, texto.substringAfter(':').substringBefore('\n'), texto.substringAfter('\n'))
        }
    }

    @Synchronized fun cerrar() {
        conexion?.disconnect()
        conexion = null
    }

    companion object { const val DOMINIO = "mensajeria.example" }
}
