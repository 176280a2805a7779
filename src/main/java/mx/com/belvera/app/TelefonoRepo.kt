package mx.com.belvera.app

import android.content.Context
import mx.com.belvera.shared.CotoQueries
import mx.com.belvera.shared.Usuario

/**
 * El teléfono de la comunidad en este aparato: su base (db), su chat y quién lo usa (un residente, un
 * miembro, la administración o un teléfono administrativo). Las casas son ids de cotos_propiedades; 0 es
 * la caseta y los negativos son teléfonos administrativos.
 */
class TelefonoRepo(val db: CotoSql, val chat: ChatCoto, val usuario: Usuario, val coto: Long) {
    /** Las casas de este usuario: todas las del titular, o la del miembro. */
    private fun casasPropias() = if (usuario.tipo != "TITULAR" && usuario.tipo != "MIEMBRO") emptyList()
        else db.query(CotoQueries.propiedades, listOf(coto, usuario.titular, usuario.propiedad, usuario.propiedad))

    /** Registra este teléfono para sus casas, o la caseta (vigente 30 días desde el último uso), y conecta el chat. */
    fun preparar(c: Context) {
        if (usuario.tipo == "TITULAR" || usuario.tipo == "MIEMBRO" || usuario.tipo == "CASETA") {
            db.execute("DELETE FROM cotos_telefono_dispositivos WHERE jid=%s", listOf(chat.jid))
            db.execute(
                "INSERT INTO cotos_telefono_dispositivos(jid,idcoto,idcliente,idpropiedad,vigente,tipo,idusuario) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP()+INTERVAL 30 DAY,%s,%s)",
                listOf(chat.jid, coto, usuario.titular, usuario.propiedad, usuario.tipo, usuario.id),
            )
        }
        chat.mantener()
    }

    /**
     * El extremo propio en el chat (casa, 0 caseta o -teléfono administrativo), su nombre y el autor.
     * propia = 0 toma la primera casa del usuario; lanza si este teléfono no puede actuar como propia.
     */
    fun identidadChat(coto: Long, propia: Long = 0): Triple<Long, String, Usuario> {
        require(coto == this.coto) { "Este teléfono es de otra comunidad." }
        if (usuario.tipo == "CASETA") return Triple(0L, "Caseta", usuario).also { require(propia == 0L) { "La caseta sólo escribe como caseta." } }
        if (propia < 0 || usuario.tipo != "TITULAR" && usuario.tipo != "MIEMBRO") {
            val t = TelefonoAdministrativo.validar(this, coto)
            require(propia == 0L || propia == -t.texto("id").toLong()) { "Este teléfono no es ese teléfono administrativo." }
            return Triple(-t.texto("id").toLong(), t.texto("nombre"), usuario)
        }
        val casa = casasPropias().firstOrNull { propia == 0L || it.texto("id").toLong() == propia }
            ?: throw IllegalArgumentException("Este teléfono no pertenece a esa casa.")
        return Triple(casa.texto("id").toLong(), casa.texto("numero_casa"), usuario)
    }

    /** La comunidad y las otras casas activas (id, numero_casa). */
    fun directorio(): Pair<Long, List<Map<String, Any?>>> {
        val propias = casasPropias().map { it.texto("id") }
        return coto to db.query(
            "SELECT id,COALESCE(NULLIF(TRIM(numero_casa),''),lote) AS numero_casa FROM cotos_propiedades WHERE idcoto=%s AND activo=1 ORDER BY lote,id",
            listOf(coto),
        ).filter { it.texto("id") !in propias }
    }

    /** Las casas activas de la comunidad, para la caseta (id, idcoto, numero_casa, nombre del titular). */
    fun casas() = db.query(
        "SELECT p.id,p.idcoto,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS numero_casa,COALESCE(c.nombre,'') AS nombre FROM cotos_propiedades p LEFT JOIN clientes c ON c.id=p.idcliente WHERE p.idcoto=%s AND p.activo=1 ORDER BY p.lote,p.id",
        listOf(coto),
    )

    /** Este teléfono deja de recibir los avisos de sus casas. */
    fun desregistrar() = db.execute("DELETE FROM cotos_telefono_dispositivos WHERE jid=%s", listOf(chat.jid))

    /** Bloqueos de llamadas por cuenta (tipo e id del usuario): la caseta no se bloquea. */
    fun casaBloqueada(coto: Long, casa: Long) = db.query(
        "SELECT id FROM cotos_telefono_bloqueos WHERE idcoto=%s AND tipo=%s AND idusuario=%s AND casa=%s",
        listOf(coto, usuario.tipo, usuario.id, casa),
    ).isNotEmpty()

    fun bloquearCasa(coto: Long, casa: Long, bloquear: Boolean) {
        require(casa > 0) { "Caseta siempre puede llamarte." }
        if (bloquear) db.execute(
            "INSERT IGNORE INTO cotos_telefono_bloqueos(idcoto,tipo,idusuario,casa,creado) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP())",
            listOf(coto, usuario.tipo, usuario.id, casa),
        ) else db.execute(
            "DELETE FROM cotos_telefono_bloqueos WHERE idcoto=%s AND tipo=%s AND idusuario=%s AND casa=%s",
            listOf(coto, usuario.tipo, usuario.id, casa),
        )
    }

    companion object {
        /** La base de la conexión guardada, a través de su licencia; las pruebas la apuntan a otra. */
        @Volatile var base: (ConexionMovil) -> CotoSql = { cfg ->
            val manager = ServidorMovilManager(directo = SqlDirectoAndroid(SqlDirectoNativo(true)))
            if (!manager.iniciar(cfg)) throw manager.ultimoBloqueo ?: IllegalStateException(manager.ultimoError ?: "El servidor no respondió.")
            SqlServidor(manager)
        }

        /** El empleado de caseta, con su nombre y clave de empleado habilitado en la comunidad. */
        fun empleado(c: Context, nombre: String, clave: String): TelefonoRepo {
            val vault = Vault(c)
            val cfg = vault.cargar() ?: throw IllegalStateException("Selecciona tu comunidad.")
            val db = base(cfg)
            val coto = db.query(CotoQueries.cotos, emptyList()).first().texto("id").toLong()
            val q = ConsultasEmpleadoCoto.entrar(nombre, clave, coto)
            val f = ConsultasEmpleadoCoto.exigir(db.query(q.sql, q.parametros))
            return TelefonoRepo(db, ChatCoto(c, vault), Usuario(f.texto("id").toLong(), f.texto("nombre"), empresa = coto, tipo = "CASETA"), coto)
        }

        /** El residente, miembro o administración con la sesión guardada en Vault, revalidada en la base. */
        fun residente(c: Context): TelefonoRepo {
            val vault = Vault(c)
            val cfg = vault.cargar() ?: throw IllegalStateException("Selecciona tu comunidad.")
            val acceso = vault.cargarAcceso(cfg) ?: throw IllegalStateException("Inicia sesión en tu comunidad.")
            val db = base(cfg)
            val coto = db.query(CotoQueries.cotos, emptyList()).first().texto("id").toLong()
            val usuario = if (acceso.administracion) {
                val q = ConsultasEmpleadoCoto.revalidar(acceso.id, acceso.clave, coto)
                ConsultasEmpleadoCoto.exigir(db.query(q.sql, q.parametros)).let { Usuario(it.texto("id").toLong(), it.texto("nombre"), empresa = coto, tipo = "ADMIN") }
            } else {
                val f = db.query(if (acceso.miembro) CotoQueries.validarMiembro else CotoQueries.validar, listOf(acceso.id, acceso.clave)).singleOrNull()
                    ?: throw IllegalArgumentException("Tu sesión ya no es válida. Vuelve a entrar.")
                Usuario(f.texto("id").toLong(), f.texto("nombre"), tipo = f.texto("tipo"), titular = f.texto("titular").toLong(), propiedad = f.texto("propiedad").toLong())
            }
            return TelefonoRepo(db, ChatCoto(c, vault), usuario, coto)
        }

        /** Quien recibe en este aparato: el empleado de caseta en turno, la sesión de residente o, si no hay, el teléfono administrativo guardado. */
        fun paraRecibir(c: Context): TelefonoRepo {
            TelefonoSesion.operador?.let { return it }
            val vault = Vault(c)
            val cfg = vault.cargar() ?: throw IllegalStateException("Selecciona tu comunidad.")
            if (vault.cargarAcceso(cfg) != null) return residente(c)
            val telefono = vault.cargarTelefono(cfg) ?: throw IllegalStateException("Inicia sesión en tu comunidad.")
            val db = base(cfg)
            val coto = db.query(CotoQueries.cotos, emptyList()).first().texto("id").toLong()
            return TelefonoRepo(db, ChatCoto(c, vault), Usuario(0, telefono.nombre, empresa = coto, tipo = "TELEFONO"), coto)
        }
    }

    // Llamadas: cada una es una fila de cotos_telefono_llamadas (extremos como en el chat: casa, 0 caseta,
    // -teléfono administrativo) y su señalización WebRTC, filas de cotos_telefono_senales. canal es el lado
    // que escribe: ORIGEN quien llama, DESTINO el teléfono que contestó; cada lado lee las del otro.

    /** Una llamada que sale: su id, los JID de los teléfonos que deben sonar y el nombre del destino. */
    data class Saliente(val id: String, val destinos: List<String>, val nombre: String)

    /** La caseta llama a una casa; los bloqueos de las cuentas no aplican a la caseta. */
    fun crear(coto: Long, propiedad: Long): Saliente {
        require(usuario.tipo == "CASETA") { "Entra como empleado de caseta para llamar a una casa." }
        require(coto == this.coto && propiedad > 0) { "Elige una casa de tu comunidad." }
        return nueva(0, "CASETA", "Caseta", propiedad)
    }

    /** Una casa o un teléfono administrativo llama a caseta (0), a un teléfono administrativo (<0) o a otra casa. */
    fun crearResidente(coto: Long, casaDestino: Long): Saliente {
        val (origen, activo, _) = identidadChat(coto)
        require(casaDestino != origen) { "Elige otra casa." }
        if (origen >= 0) return nueva(origen, "CASA", "Casa $activo", casaDestino)
        require(TelefonoAdministrativo.validar(this, coto).entero("llamadas") == 1) { "El host deshabilitó las llamadas de este teléfono." }
        return nueva(origen, "ADMIN", activo, casaDestino)
    }

    private fun nueva(origen: Long, tipo: String, nombre: String, destino: Long): Saliente {
        val (jids, nombreDestino) = destinosLlamada(destino, origen)
        require(jids.isNotEmpty()) { "$nombreDestino no tiene teléfonos registrados para contestar." }
        val id = java.util.UUID.randomUUID().toString().replace("-", "")
        db.execute(
            "INSERT INTO cotos_telefono_llamadas(id,idcoto,casa_origen,casa_destino,origen_tipo,nombre_origen,jid_origen,estado,creado,actualizado) VALUES(%s,%s,%s,%s,%s,%s,%s,'SONANDO',UTC_TIMESTAMP(),UTC_TIMESTAMP())",
            listOf(id, coto, origen, destino, tipo, nombre.take(250), chat.jid),
        )
        return Saliente(id, jids, nombreDestino)
    }

    /**
     * Los JID que suenan: en caseta su loginchat y los teléfonos de caseta registrados; el teléfono
     * administrativo que atiende llamadas; en una casa los teléfonos vigentes del titular y su familia interna,
     * sin las cuentas que bloquearon a la casa que llama.
     */
    private fun destinosLlamada(destino: Long, origen: Long): Pair<List<String>, String> {
        val (filas, nombre) = when {
            destino < 0 -> TelefonoAdministrativo.destino(this, coto, -destino, "llamadas").let { listOf(it) to it.texto("nombre") }
            destino == 0L -> db.query(
                "SELECT TRIM(loginchat) AS jid FROM generalescaja WHERE idempresa=%s AND TRIM(COALESCE(loginchat,''))<>'' UNION SELECT jid FROM cotos_telefono_dispositivos WHERE idcoto=%s AND tipo='CASETA' AND vigente>UTC_TIMESTAMP()",
                listOf(coto, coto),
            ) to "Caseta"
            else -> {
                val casa = db.query("SELECT COALESCE(NULLIF(TRIM(numero_casa),''),lote) AS numero_casa FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(destino, coto))
                    .singleOrNull() ?: throw IllegalArgumentException("La casa ya no está disponible.")
                db.query(
                    "SELECT DISTINCT d.jid FROM cotos_telefono_dispositivos d JOIN cotos_propiedades p ON p.id=%s AND p.idcoto=d.idcoto AND p.idcliente=d.idcliente AND p.activo=1 WHERE d.idcoto=%s AND (d.idpropiedad=0 OR d.idpropiedad=p.id) AND d.vigente>UTC_TIMESTAMP() AND (d.tipo='TITULAR' AND d.idusuario=p.idcliente OR d.tipo='MIEMBRO' AND EXISTS(SELECT 1 FROM cotos_miembros m WHERE m.id=d.idusuario AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente AND m.activo=1 AND m.grupo_persona='FAMILIA_INTERNA' AND COALESCE(m.caseta_solo_control,0)=0)) AND NOT EXISTS(SELECT 1 FROM cotos_telefono_bloqueos b WHERE b.idcoto=d.idcoto AND b.tipo=d.tipo AND b.idusuario=d.idusuario AND b.casa=%s)",
                    listOf(destino, coto, origen),
                ) to "Casa ${casa.texto("numero_casa")}"
            }
        }
        val jids = filas.map { it.texto("jid").substringBefore('/').let { j -> if ('@' in j || j.isBlank()) j else "$j@${ChatCoto.DOMINIO}" } }
        return jids.filter { it.isNotBlank() && it != chat.jid }.distinct() to nombre
    }

    /** Lanza si este teléfono no atiende el extremo casa. */
    private fun propia(casa: Long) = require(identidadChat(coto, casa).first == casa) { "Esta llamada es para otro teléfono." }

    /** La llamada que suena para este teléfono (origen_tipo, nombre_origen y casa_origen con el número de casa). */
    fun entrante(id: String): Map<String, Any?> {
        val fila = db.query(
            "SELECT l.id,l.casa_destino,l.origen_tipo,l.nombre_origen,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote,l.casa_origen) AS casa_origen FROM cotos_telefono_llamadas l LEFT JOIN cotos_propiedades p ON p.id=l.casa_origen WHERE l.id=%s AND l.idcoto=%s AND l.estado='SONANDO'",
            listOf(id, coto),
        ).singleOrNull() ?: throw IllegalStateException("La llamada ya terminó.")
        propia(fila.texto("casa_destino").toLong())
        return fila
    }

    /** Contesta el primero: los demás teléfonos del destino ya no pueden. */
    fun aceptar(id: String) {
        entrante(id)
        require(db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='ACEPTADA',jid_destino=%s,actualizado=UTC_TIMESTAMP() WHERE id=%s AND estado='SONANDO'",
            listOf(chat.jid, id),
        ).filas == 1) { "La llamada ya se contestó en otro teléfono." }
    }

    fun rechazar(id: String) {
        entrante(id)
        db.execute("UPDATE cotos_telefono_llamadas SET estado='RECHAZADA',actualizado=UTC_TIMESTAMP() WHERE id=%s AND estado='SONANDO'", listOf(id))
    }

    /** Termina la llamada de este teléfono con estado (FINALIZADA, CANCELADA, SIN_RESPUESTA…) si sigue en curso. */
    fun colgar(id: String, estado: String) = db.execute(
        "UPDATE cotos_telefono_llamadas SET estado=%s,actualizado=UTC_TIMESTAMP() WHERE id=%s AND estado IN ('SONANDO','ACEPTADA') AND %s IN (jid_origen,jid_destino)",
        listOf(estado, id, chat.jid),
    )

    /** El chat de la llamada: (coto, el otro extremo, el propio). */
    fun chatLlamada(id: String): Triple<Long, Long, Long> {
        val l = db.query("SELECT casa_origen,casa_destino,jid_origen FROM cotos_telefono_llamadas WHERE id=%s AND idcoto=%s", listOf(id, coto))
            .singleOrNull() ?: throw IllegalArgumentException("La llamada no está disponible.")
        val (origen, destino) = l.texto("casa_origen").toLong() to l.texto("casa_destino").toLong()
        if (l.texto("jid_origen") == chat.jid) return Triple(coto, destino, origen)
        propia(destino)
        return Triple(coto, origen, destino)
    }

    /** Guarda la SDP (con sus candidatos ICE) que manda este lado de la llamada. */
    fun sdp(id: String, canal: String, data: String) {
        require(db.execute(
            "INSERT INTO cotos_telefono_senales(idllamada,canal,datos,creado) SELECT id,%s,%s,UTC_TIMESTAMP() FROM cotos_telefono_llamadas WHERE id=%s AND estado IN ('SONANDO','ACEPTADA') AND (%s='ORIGEN' AND jid_origen=%s OR %s='DESTINO' AND jid_destino=%s)",
            listOf(canal, data, id, canal, chat.jid, canal, chat.jid),
        ).filas == 1) { "La llamada ya terminó." }
    }

    /** El estado de la llamada y las señales del otro lado posteriores a desde (id, datos; sin señales, id nulo). */
    fun senales(id: String, canal: String, desde: Long) = db.query(
        "SELECT l.estado,s.id,s.datos FROM cotos_telefono_llamadas l LEFT JOIN cotos_telefono_senales s ON s.idllamada=l.id AND s.canal<>%s AND s.id>%s WHERE l.id=%s AND %s IN (l.jid_origen,l.jid_destino) ORDER BY s.id",
        listOf(canal, desde, id, chat.jid),
    )

    /** Los servidores ICE de la página: STUN en el servidor del chat. */
    fun ice(): org.json.JSONObject = org.json.JSONObject()
        .put("iceServers", org.json.JSONArray().put(org.json.JSONObject().put("urls", "stun:${ChatCoto.DOMINIO}:3478")))
}
