/*
 * Runs chat between houses, the gate booth (destination 0) and administrative contacts (negative
 * ids), keeping each conversation as one thread keyed by the ordered pair of ends. Every instance
 * method first calls contexto, which resolves the sender's own house, checks the destination and
 * updates casaActiva. enviar stores a message idempotently by its id, confirms the row exists and
 * then notifies the recipients' chat addresses. The companion's aviso checks an incoming
 * notification against the stored message before it is shown.
 */
package mx.com.belvera.app

import mx.com.belvera.shared.Usuario

/** Chat casa-casa, caseta, casa-caseta y mensajes recibidos de ADMIN/CASETA. */
class TelefonoChatRepo(
    private val tel: TelefonoRepo,
    private val coto: Long,
    private val destino: Long,
    private val propia: Long = 0,
) {
    var casaActiva = 0L
        private set
    /**
     * Throws on any failed check. When a check fails, casaActiva keeps its previous value. The
     * first element is the sender's house, which is negative for an administrative identity. Such
     * a sender needs the chat flag set to 1. A negative destination is looked up only so that the
     * lookup can fail.
     */
    private fun contexto(): Triple<Long, String, Usuario> {
        require(coto > 0)
        return tel.identidadChat(coto, propia).also { actual ->
            if (actual.first < 0) TelefonoAdministrativo.validar(tel, coto).entero("chat").let { require(it == 1) { "El host deshabilitó el chat de este teléfono." } }
            if (destino < 0) TelefonoAdministrativo.destino(tel, coto, -destino, "chat")
            require(destino != actual.first) { "Elige otra casa." }
            require(destino <= 0 || tel.db.query("SELECT id FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(destino, coto)).size == 1) { "La casa ya no está disponible." }
            casaActiva = actual.first
        }
    }
    /**
     * Gives the administrative name for a negative destination, "Caseta" for 0, and "Casa " plus
     * the house number otherwise.
     */
    fun titulo() = contexto().let { if (destino < 0) TelefonoAdministrativo.destino(tel, coto, -destino, "chat").texto("nombre") else if (destino == 0L) "Caseta" else "Casa " + tel.db.query("SELECT numero_casa FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(destino, coto)).single().texto("numero_casa") }

    /**
     * Origin 5 and destination 3 read casa_menor 3 and casa_mayor 5, so both directions share one
     * thread. With ultimo 0, the query takes the newest 100 in DESC order; otherwise it takes the
     * next 100 after ultimo. Both results are returned in ascending order.
     */
    fun mensajes(ultimo: Long = 0): List<Map<String, Any?>> {
        val origen = contexto().first
        return tel.db.query(
            "SELECT * FROM cotos_telefono_mensajes WHERE idcoto=%s AND casa_menor=%s AND casa_mayor=%s AND secuencia>%s ORDER BY secuencia ${if (ultimo == 0L) "DESC" else "ASC"} LIMIT 100",
            listOf(coto, minOf(origen, destino), maxOf(origen, destino), ultimo),
        ).sortedBy { it.texto("secuencia").toLong() }
    }

    fun enviar(id: String, texto: String): String {
        val (origen, activo, remitente) = contexto()
        // The id must be exactly 32 lowercase hex characters.
        require(Regex("[a-f0-9]{32}").matches(id))
        val limpio = texto.trim()
        require(limpio.length in 1..2000) { "Escribe de 1 a 2000 caracteres." }
        // Because of INSERT IGNORE, a repeated id adds no row.
        tel.db.execute(
            "INSERT IGNORE INTO cotos_telefono_mensajes(id,idcoto,casa_menor,casa_mayor,origen_casa,autor_tipo,autor_id,autor_nombre,autor_jid,texto,creado) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP(6))",
            listOf(id, coto, minOf(origen, destino), maxOf(origen, destino), origen, remitente.tipo, remitente.id, (if (origen >= 0) "Casa $activo · ${remitente.nombre}" else activo).take(180), tel.chat.jid, limpio),
        )
        // Succeeds only if the row with this id has this author and text. A retry with the same
        // content therefore passes, while an id already used for other content fails.
        val guardado = tel.db.query(
            "SELECT id FROM cotos_telefono_mensajes WHERE id=%s AND idcoto=%s AND origen_casa=%s AND autor_tipo=%s AND autor_id=%s AND texto=%s",
            listOf(id, coto, origen, remitente.tipo, remitente.id, limpio),
        )
        require(guardado.size == 1) { "No se pudo confirmar el mensaje. Conserva el texto." }
        // Recipients are the administrative destinations, the booth's non-blank loginchat, or the
        // devices of the house owner and active internal family members whose registration is
        // still valid.
        val destinos = if (destino < 0) TelefonoAdministrativo.destinos(tel, coto, -destino, "chat").map { mapOf<String, Any?>("jid" to it) }
        else if (destino == 0L) tel.db.query("SELECT TRIM(loginchat) AS jid FROM generalescaja WHERE idempresa=%s AND TRIM(COALESCE(loginchat,''))<>''", listOf(coto))
        else tel.db.query(
                "SELECT DISTINCT d.jid FROM cotos_telefono_dispositivos d JOIN cotos_propiedades p ON p.id=%s AND p.idcoto=d.idcoto AND p.idcliente=d.idcliente AND p.activo=1 WHERE d.idcoto=%s AND (d.idpropiedad=0 OR d.idpropiedad=p.id) AND d.vigente>UTC_TIMESTAMP() AND (d.tipo='TITULAR' AND d.idusuario=p.idcliente OR d.tipo='MIEMBRO' AND EXISTS(SELECT 1 FROM cotos_miembros m WHERE m.id=d.idusuario AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente AND m.activo=1 AND m.grupo_persona='FAMILIA_INTERNA' AND COALESCE(m.caseta_solo_control,0)=0))",
                listOf(destino, coto),
            )
        // Drops any "/resource" part, appends the default domain when there is no '@', and removes
        // duplicates.
        val jids = destinos.map { it.texto("jid").substringBefore('/').let { jid -> if ('@' in jid) jid else "$jid@${ChatCoto.DOMINIO}" } }.distinct()
        // The message is already stored, so a failed or zero-count notice reports it as pending
        // instead of throwing.
        return if ((runCatching { tel.chat.avisarChat(coto, id, jids) }.getOrDefault(0)) > 0)
            "Guardado · aviso enviado. No confirma lectura."
        else "Guardado en el historial · aviso inmediato pendiente. No lo repitas."
    }

    companion object {
        /**
         * Returns the message, its origin and the other end. With casa_menor 3, casa_mayor 7 and
         * origen 7, the destination is 3. A notice to the booth (0) is rejected, and the stored
         * autor_jid must match the bare sender address, ignoring case.
         */
        fun aviso(tel: TelefonoRepo, coto: Long, id: String, remitente: String): Triple<Map<String, Any?>, Long, Long> {
            require(Regex("[a-f0-9]{32}").matches(id))
            tel.identidadChat(coto)
            val mensaje = tel.db.query("SELECT * FROM cotos_telefono_mensajes WHERE id=%s AND idcoto=%s", listOf(id, coto)).singleOrNull()
                ?: error("Mensaje no disponible para esta casa.")
            val origen = mensaje.texto("origen_casa").toLong()
            val destino = mensaje.texto(if (mensaje.texto("casa_menor").toLong() == origen) "casa_mayor" else "casa_menor").toLong()
            require(destino != 0L && mensaje.texto("autor_jid").equals(remitente.substringBefore('/'), true)) { "Remitente no válido." }
            tel.identidadChat(coto, destino)
            // An administrative sender must still be active, have chat enabled, and match the
            // address byte for byte.
            if (origen < 0) require(tel.db.query("SELECT id FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND chat=1 AND BINARY jid=BINARY %s", listOf(-origen, coto, remitente.substringBefore('/'))).size == 1) { "Remitente administrativo desactivado." }
            if (destino < 0) TelefonoAdministrativo.validar(tel, coto).entero("chat").let { require(it == 1) }
            return Triple(mensaje, origen, destino)
        }
    }
}
