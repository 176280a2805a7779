package mx.com.belvera.app

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.CotoQueries
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.Usuario

/**
 * Pases de visita del propietario o miembro [u] en cotos_pases_qr, cada uno para un acceso que la
 * administración registra en cotos_pases_accesos (con sus enlaces de ubicación y de ayuda). Inicio y
 * fin van en la hora de la comunidad [zona]; la caseta o el lector del acceso validan el pase por su
 * qr o su pin_manual de 8 dígitos mientras esté ACTIVO y antes de su fin.
 */
class PasesQr(private val db: CotoSql, private val coto: Coto, private val u: Usuario, private val zona: String) {
    private val azar = SecureRandom()
    private val formato = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun accesos() = db.query("SELECT id,nombre FROM cotos_pases_accesos WHERE idcoto=%s AND activo=1 ORDER BY nombre,id", listOf(coto.id))
        .map { AccesoQr(it.texto("id").toLong(), it.texto("nombre")) }

    /** Las casas del titular; un miembro, solo la suya. */
    fun casas() = db.query(CotoQueries.propiedades, listOf(coto.id, u.titular, u.propiedad, u.propiedad))

    fun crear(invitado: String, telefono: String, casa: Map<String, Any?>, acceso: AccesoQr, horas: Int): PaseQr {
        require(invitado.isNotEmpty() && invitado.length <= 180) { "Escribe el nombre de tu invitado." }
        CotoRules.validarHoras(horas)
        val inicio = LocalDateTime.now(ZoneId.of(zona)).withNano(0)
        val id = token()
        db.execute(
            "INSERT INTO cotos_pases_qr(id,idcoto,idpropiedad,idacceso,tipo_usuario,idusuario,remitente,invitado,telefono,inicio,fin,estado,qr,pin_manual) " +
                "VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,'ACTIVO',%s,%s)",
            listOf(id, coto.id, casa.texto("id"), acceso.id, u.tipo, u.id, u.nombre, invitado, telefono, inicio.format(formato),
                inicio.plusHours(horas.toLong()).format(formato), token(), (10_000_000 + azar.nextInt(90_000_000)).toString())
        )
        return lista().first { it.id == id }
    }

    /** Los pases recientes de este usuario, el más nuevo primero. */
    fun lista() = db.query(
        "SELECT q.id,q.invitado,q.telefono,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS casa,a.nombre AS acceso,a.url_gps,a.url_ayuda," +
            "DATE_FORMAT(q.inicio,'%Y-%m-%d %H:%i:%S') AS inicio,DATE_FORMAT(q.fin,'%Y-%m-%d %H:%i:%S') AS fin,q.estado,q.qr,q.detalle,q.remitente,q.pin_manual " +
            "FROM cotos_pases_qr q JOIN cotos_pases_accesos a ON a.id=q.idacceso LEFT JOIN cotos_propiedades p ON p.id=q.idpropiedad " +
            "WHERE q.idcoto=%s AND q.tipo_usuario=%s AND q.idusuario=%s ORDER BY q.inicio DESC,q.id LIMIT 30",
        listOf(coto.id, u.tipo, u.id)
    ).map {
        PaseQr(it.texto("id"), it.texto("invitado"), it.texto("telefono"), coto.nombre, "Casa ${it.texto("casa")}", it.texto("acceso"),
            LocalDateTime.parse(it.texto("inicio"), formato), LocalDateTime.parse(it.texto("fin"), formato), zona, it.texto("estado"),
            it.texto("qr"), it.texto("detalle"), it.texto("remitente"), it.texto("pin_manual"), it.texto("url_gps"), it.texto("url_ayuda"))
    }

    private fun token() = ByteArray(16).also(azar::nextBytes).joinToString("") { "%02x".format(it) }
}
