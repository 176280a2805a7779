/*
 * Holds MySQL query templates for sign-in, communities, areas, properties and area reservations.
 * Each %s is a slot for a value, and the slots must be filled in the order they appear. Both
 * sign-in paths and both re-check paths return the same five columns: id, nombre, tipo, titular
 * and propiedad.
 */
package mx.com.belvera.shared

object CotoQueries {
    /**
     * Compares the decrypted stored key with the typed one. Both sides are lowercased, so case
     * does not matter, and then compared byte by byte.
     */
    const val pin = "BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4))"
    /**
     * The name slot is used twice, matching either the name or the billing name. LIMIT 2 lets a
     * second match show up.
     */
    const val login = "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c " +
        "WHERE (LOWER(TRIM(c.nombre))=LOWER(TRIM(%s)) OR LOWER(TRIM(c.nombrefactura))=LOWER(TRIM(%s))) " +
        "AND $pin LIMIT 2"
    /**
     * A member's titular is their main client, and propiedad falls back to 0.
     */
    const val loginMiembro = "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad " +
        "FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal " +
        "WHERE m.activo=1 AND LOWER(TRIM(m.nombre))=LOWER(TRIM(%s)) " +
        "AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 2"
    /**
     * Checks the key again for an already known client id.
     */
    const val validar = "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND $pin LIMIT 1"
    const val validarMiembro = "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad " +
        "FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal " +
        "WHERE m.id=%s AND m.activo=1 AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
    /**
     * A blank or NULL company name becomes 'Mi comunidad'.
     */
    const val cotos = "SELECT id,COALESCE(NULLIF(TRIM(empresa),''),'Mi comunidad') AS nombre FROM generales ORDER BY id LIMIT 2"
    /**
     * Selects only active areas, and the columns line up with the Area fields.
     */
    const val areas = "SELECT id,nombre,reserva_por_horas,dias_anticipacion FROM cotos_areas_comunes WHERE idcoto=%s AND activo=1 ORDER BY nombre"
    /**
     * The slots are coto, client, property and property again. A property value of 0 lists all of
     * the client's active properties, and a blank house number falls back to the lot.
     */
    const val propiedades = "SELECT p.id,p.idcliente,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS numero_casa," +
        "CONCAT(COALESCE(cl.nombre,''),' · ',COALESCE(p.calle,''),' ',COALESCE(p.numero_casa,p.lote,''),' · Mz ',COALESCE(p.manzana,''),' Lt ',p.lote) AS nombre " +
        "FROM cotos_propiedades p JOIN clientes cl ON cl.id=p.idcliente WHERE p.idcoto=%s AND p.activo=1 " +
        "AND p.idcliente=%s AND (%s=0 OR p.id=%s) ORDER BY cl.nombre,p.lote LIMIT 1000"
    /**
     * Times become minutes after midnight, so 09:30 gives 570. Dates cover the range from the
     * first date up to, but not including, the second.
     */
    const val reservas = "SELECT r.id,r.idarea,TIME_TO_SEC(r.hora_inicio)/60 AS inicio,TIME_TO_SEC(r.hora_fin)/60 AS fin,r.por_horas," +
        "DATE_FORMAT(r.fecha,'%Y-%m-%d') AS fecha,r.idcliente,COALESCE(c.nombre,'Locatario') AS cliente,r.estado " +
        "FROM cotos_reservas_areas r LEFT JOIN clientes c ON c.id=r.idcliente " +
        "WHERE r.idcoto=%s AND r.idarea=%s AND r.fecha>=%s AND r.fecha<%s ORDER BY r.fecha,r.id DESC LIMIT 500"
    /**
     * Uses the same blocking states as CotoRules.bloquea, so any one of them takes the area for
     * that day.
     */
    const val existente = "SELECT id,idcliente,estado FROM cotos_reservas_areas " +
        "WHERE idcoto=%s AND idarea=%s AND fecha=%s AND estado IN ('PENDIENTE','CONFIRMADA','FINALIZADA') LIMIT 1"
    /**
     * INSERT…SELECT adds a row only when every join and filter passes, otherwise it adds zero
     * rows. The slots are date, area, coto, client, property, date again and timezone offset.
     */
    const val insertar = "INSERT INTO cotos_reservas_areas(idcoto,idarea,idcliente,fecha,estado) " +
        "SELECT a.idcoto,a.id,p.idcliente,%s,'PENDIENTE' FROM cotos_areas_comunes a " +
        "JOIN generales c ON c.id=a.idcoto JOIN cotos_propiedades p ON p.idcoto=c.id " +
        "WHERE a.id=%s AND a.idcoto=%s AND a.activo=1 AND p.idcliente=%s AND p.id=%s " +
        "AND p.activo=1 AND p.idcliente>0 AND %s>=DATE(CONVERT_TZ(UTC_TIMESTAMP(),'+00:00',%s))"
}
