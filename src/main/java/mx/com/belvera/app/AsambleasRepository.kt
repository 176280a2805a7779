/*
 * Reads and writes assembly data for one coto through parameterised SQL and stored procedures,
 * with access checks by user role. identidad is read on each call to get the current user's tipo
 * and id, and clave is passed to the stored procedures. detalle works as a gate: puntos and
 * asistentes call it first, so they fail when the assembly is not published in this coto.
 */
package mx.com.belvera.app

import mx.com.belvera.shared.Usuario

class AsambleasRepository(
    private val db: CotoSql,
    private val coto: Long,
    private val identidad: () -> Usuario,
    private val clave: () -> String
) {
    fun esAdmin() = identidad().tipo == "ADMIN"
    fun esTitular() = identidad().tipo == "TITULAR"
    fun listar(): List<Map<String, Any?>> = identidad().let {
        // The voting state is worked out in SQL against UTC: before abre_utc it is Programada,
        // before cierra_utc it is Abierta, and after that it is Cerrada. Only the newest 100
        // published assemblies are returned.
        db.query("SELECT a.*,CASE WHEN UTC_TIMESTAMP()<abre_utc THEN 'Programada' WHEN UTC_TIMESTAMP()<cierra_utc THEN 'Abierta' ELSE 'Cerrada' END AS votacion FROM cotos_asambleas a WHERE idcoto=%s AND estado='PUBLICADA' ORDER BY fecha_utc DESC,id DESC LIMIT 100", listOf(coto))
    }

    fun detalle(id: Long): Map<String, Any?> {
        identidad()
        return db.query("SELECT a.*,IF(UTC_TIMESTAMP()>=abre_utc AND UTC_TIMESTAMP()<cierra_utc,1,0) AS abierta,(SELECT COUNT(*) FROM cotos_asamblea_asistencias s WHERE s.idasamblea=a.id) AS asistencias FROM cotos_asambleas a WHERE id=%s AND idcoto=%s AND estado='PUBLICADA'", listOf(id, coto)).singleOrNull()
            ?: error("La asamblea ya no está disponible.")
    }

    fun propiedades(): List<Map<String, Any?>> {
        val usuario = identidad()
        // Users who are not TITULAR get an empty list, not an error.
        if (usuario.tipo != "TITULAR") return emptyList()
        // Sorting by the numeric cast first puts house "2" before "10", with the text as
        // tie-breaker.
        return db.query("SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND idcliente=%s AND activo=1 ORDER BY CAST(numero_casa AS UNSIGNED),numero_casa", listOf(coto, usuario.id))
    }

    private fun exigirPropiedad(id: Long) {
        val usuario = identidad()
        // Throws IllegalArgumentException unless the user is TITULAR and owns exactly one active
        // matching property in this coto.
        require(
            usuario.tipo == "TITULAR" &&
                db.query("SELECT id FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND idcliente=%s AND activo=1", listOf(id, coto, usuario.id)).size == 1
        ) { "Solo el titular de esta propiedad puede votar." }
    }

    fun puntos(id: Long, propiedad: Long): List<Map<String, Any?>> {
        detalle(id)
        // A propiedad of 0 or less skips the ownership check; mi_voto is then empty because no
        // vote row matches.
        if (propiedad > 0) exigirPropiedad(propiedad)
        // The tallies count each vote value per point; mi_voto is this property's vote or '' when
        // it has none.
        return db.query("SELECT p.id,p.orden,p.titulo,COUNT(v.id) AS total,COALESCE(SUM(v.voto='FAVOR'),0) AS favor,COALESCE(SUM(v.voto='CONTRA'),0) AS contra,COALESCE(SUM(v.voto='NEUTRO'),0) AS neutro,COALESCE(MAX(CASE WHEN v.idpropiedad=%s THEN v.voto END),'') AS mi_voto FROM cotos_asamblea_puntos p JOIN cotos_asambleas a ON a.id=p.idasamblea LEFT JOIN cotos_asamblea_votos v ON v.idpunto=p.id WHERE a.id=%s AND a.idcoto=%s AND a.estado='PUBLICADA' GROUP BY p.id,p.orden,p.titulo ORDER BY p.orden", listOf(propiedad, id, coto))
    }

    fun votar(punto: Long, propiedad: Long, voto: String) {
        exigirPropiedad(propiedad)
        // Any value other than the three allowed votes throws before the procedure is called.
        require(voto in setOf("FAVOR", "CONTRA", "NEUTRO"))
        db.query("CALL cotos_asamblea_votar(%s,%s,%s,%s,%s,%s)", listOf(coto, punto, propiedad, identidad().id, clave(), voto))
        identidad()
    }

    fun asistentes(id: Long): List<Map<String, Any?>> {
        require(esAdmin()) { "Esta opción es de Administración." }
        detalle(id)
        return db.query("SELECT s.nombre,s.tipo,p.numero_casa,s.confirmado_utc FROM cotos_asamblea_asistencias s JOIN cotos_propiedades p ON p.id=s.idpropiedad AND p.idcoto=%s WHERE s.idasamblea=%s ORDER BY s.nombre", listOf(coto, id))
    }

    fun personas(buscar: String): List<Map<String, Any?>> {
        require(esAdmin())
        // The search text is trimmed, cut to 100 characters and wrapped in % so it matches
        // anywhere in the name or house number.
        val filtro = "%${buscar.trim().take(100)}%"
        // Combines active titulares with the active members of each property's main client, sorted
        // by name and capped at 200 rows.
        return db.query("SELECT p.id AS propiedad,c.id AS persona,c.nombre,p.numero_casa,'TITULAR' AS tipo FROM cotos_propiedades p JOIN clientes c ON c.id=p.idcliente WHERE p.idcoto=%s AND p.activo=1 AND (c.nombre LIKE %s OR p.numero_casa LIKE %s) UNION ALL SELECT p.id,m.id,m.nombre,p.numero_casa,'MIEMBRO' FROM cotos_propiedades p JOIN cotos_miembros m ON m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente AND m.activo=1 WHERE p.idcoto=%s AND p.activo=1 AND (m.nombre LIKE %s OR p.numero_casa LIKE %s) ORDER BY nombre LIMIT 200", listOf(coto, filtro, filtro, coto, filtro, filtro))
    }

    fun asistir(asamblea: Long, p: Map<String, Any?>) {
        val usuario = identidad()
        require(usuario.tipo == "ADMIN")
        // p is expected to be a row from personas, so its propiedad, tipo and persona keys are
        // present; toLong throws if the value is not numeric.
        db.query("CALL cotos_asamblea_asistencia_admin(%s,%s,%s,%s,%s,%s,%s)", listOf(coto, asamblea, texto(p, "propiedad").toLong(), texto(p, "tipo"), texto(p, "persona").toLong(), usuario.id, clave()))
        identidad()
    }
}
