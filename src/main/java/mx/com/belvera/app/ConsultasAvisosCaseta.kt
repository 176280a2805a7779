/*
 * Builds the query that lists a community's booth notices for a mobile user. A subquery
 * authenticates the session as a member or titular, and the outer query joins the last 30 days of
 * notices that session may see. Optional columns fall back to constants when they are absent, and
 * the parameter list is filled in the order the %s markers appear.
 */
package mx.com.belvera.app

import java.time.LocalDate

object ConsultasAvisosCaseta {
    fun preparar(
        miembro: Boolean,
        usuario: Long,
        clave: String,
        coto: Long,
        columnas: Set<String>,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        solicitud: String
    ): ConsultaPreparada {
        // Both variants take two values, id then clave, matched case-insensitively against the
        // decrypted stored key. If nothing matches, the subquery is empty and the join returns no
        // rows at all.
        val sesion = if (miembro) {
            "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal WHERE m.id=%s AND m.activo=1 AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'CLAVE_AES_MOVIL') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        } else {
            "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'CLAVE_AES_MOVIL') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        }
        // columnas lists the existing columns. Without categoria, the category is derived from the
        // title.
        val columnaCategoria = if ("categoria" in columnas) "a.categoria"
        else "CASE WHEN a.titulo='LLEGÓ TU VISITA' THEN 'VISITAS' ELSE 'GENERALES' END"
        val columnaEvento = if ("idevento" in columnas) "a.idevento" else "0"
        val columnaAlias = if ("alias_caseta" in columnas) "a.alias_caseta" else "'CASETA'"
        // For MES the range runs from day 1 of fecha's month up to, but excluding, day 1 of the
        // next month. Otherwise it covers only fecha's day.
        val inicio = if (periodo == PeriodoAvisos.MES) fecha.withDayOfMonth(1) else fecha
        val fin = if (periodo == PeriodoAvisos.MES) inicio.plusMonths(1) else inicio.plusDays(1)
        val filtroPeriodo = if (solicitud.isNotBlank()) {
            " AND a.solicitud=%s"
        } else when (periodo) {
            PeriodoAvisos.TODOS -> ""
            else -> " AND a.creado>=%s AND a.creado<%s"
        }
        // The order must match the markers: usuario and clave in the session subquery, coto in the
        // generales join, then the filter values, then the ORDER BY value. For example, with a
        // blank solicitud and a daily period, there are 6 values for 6 markers.
        val parametros = mutableListOf<Any>(usuario, clave, coto)
        if (solicitud.isNotBlank()) parametros.add(solicitud)
        else if (periodo != PeriodoAvisos.TODOS) {
            parametros.add("$inicio 00:00:00")
            parametros.add("$fin 00:00:00")
        }
        // Para ordenar primero los avisos de la solicitud indicada
        parametros.add(solicitud)
        // The filters sit inside the LEFT JOIN condition, so a valid session still yields one row
        // with null notice columns when nothing matches.
        return ConsultaPreparada(
            "SELECT s.id AS sesion_id,s.nombre AS sesion_nombre,s.tipo AS sesion_tipo,s.titular AS sesion_titular,s.propiedad AS sesion_propiedad,\n" +
                "   a.id,a.titulo,a.mensaje,a.creado,a.solicitud,a.idpropiedad,a.idoperador," +
                "$columnaCategoria AS categoria,$columnaEvento AS idevento,$columnaAlias" +
                " AS alias_caseta,COALESCE(p.numero_casa,'') AS casa\n" +
                "   FROM ($sesion) s JOIN generales g ON g.id=%s\n" +
                "   LEFT JOIN cotos_caseta_avisos a ON a.idcoto=g.id AND (a.idpropiedad=0 OR EXISTS(SELECT 1 FROM cotos_propiedades propia WHERE propia.id=a.idpropiedad AND propia.idcoto=a.idcoto AND propia.idcliente=s.titular AND (s.propiedad=0 OR propia.id=s.propiedad))) AND a.creado>=DATE_SUB(NOW(),INTERVAL 30 DAY)" +
                filtroPeriodo +
                "\n   LEFT JOIN cotos_propiedades p ON p.id=a.idpropiedad AND p.idcoto=a.idcoto\n" +
                "   ORDER BY (a.solicitud=%s) DESC,a.creado DESC,a.id DESC LIMIT 100",
            parametros
        )
    }
}
