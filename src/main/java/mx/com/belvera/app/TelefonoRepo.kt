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

    /** Registra este teléfono para sus casas (vigente 30 días desde el último uso) y conecta el chat. */
    fun preparar(c: Context) {
        if (usuario.tipo == "TITULAR" || usuario.tipo == "MIEMBRO") {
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

        /** Quien recibe en este aparato: la sesión de residente o, si no hay, el teléfono administrativo guardado. */
        fun paraRecibir(c: Context): TelefonoRepo {
            val vault = Vault(c)
            val cfg = vault.cargar() ?: throw IllegalStateException("Selecciona tu comunidad.")
            if (vault.cargarAcceso(cfg) != null) return residente(c)
            val telefono = vault.cargarTelefono(cfg) ?: throw IllegalStateException("Inicia sesión en tu comunidad.")
            val db = base(cfg)
            val coto = db.query(CotoQueries.cotos, emptyList()).first().texto("id").toLong()
            return TelefonoRepo(db, ChatCoto(c, vault), Usuario(0, telefono.nombre, empresa = coto, tipo = "TELEFONO"), coto)
        }
    }
}
