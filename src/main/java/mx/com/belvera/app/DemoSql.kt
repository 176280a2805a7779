/*
 * Stands in for the database with fixed answers and a small in-memory list of reservations, so the
 * app can run a demo community offline. query and execute pick their behavior by comparing the SQL
 * text exactly, or by prefix or substring, and read positional parameters from p by index. The
 * reservas list is the only state they share: execute adds or cancels rows, and later queries see
 * those changes. Unrecognized queries return an empty list, and unrecognized statements throw.
 */
package mx.com.belvera.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Simula una comunidad para probar sin base conectada a internet.
 */
class DemoSql : CotoSql {
    /**
     * Computed once at construction, so the seed dates below stay fixed relative to when the demo
     * object was created.
     */
    private val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))
    /**
     * Dates are stored as ISO yyyy-MM-dd text, so string comparison orders them by date; for
     * example "2024-03-09" < "2024-03-10".
     */
    private val reservas = mutableListOf<Map<String, Any?>>(
        mapOf("id" to 1, "idarea" to 1, "fecha" to hoy.plusDays(2).toString(), "cliente" to "Familia Hernández", "idcliente" to 2, "estado" to "CONFIRMADA"),
        mapOf("id" to 2, "idarea" to 1, "fecha" to hoy.plusDays(5).toString(), "cliente" to "Mariana López", "idcliente" to 1, "estado" to "PENDIENTE")
    )

    /**
     * Each branch matches one exact SQL string, or a prefix or substring, so any change to the
     * text sent by callers sends it to the empty-list fallback.
     */
    override fun query(sql: String, p: List<Any?>): List<Map<String, Any?>> = when {
        // A login by name plus code always succeeds as the same titular client, id 1, whatever the
        // parameters.
        sql == "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE (LOWER(TRIM(c.nombre))=LOWER(TRIM(%s)) OR LOWER(TRIM(c.nombrefactura))=LOWER(TRIM(%s))) AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 2" ->
            listOf(mapOf("id" to 1, "nombre" to "Mariana López", "tipo" to "TITULAR", "titular" to 1, "propiedad" to 0))
        // The login by id and any generales lookup starting with this prefix return the same
        // single row, so both find a match.
        sql == "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1" ||
            sql.startsWith("SELECT id FROM generales WHERE") ->
            listOf(mapOf(
                "id" to 1,
                "nombre" to "Mariana López",
                "tipo" to "TITULAR",
                "titular" to 1,
                "propiedad" to 0
            ))

        // Only one community comes back, so a caller reading up to two rows sees exactly one.
        sql == "SELECT id,COALESCE(NULLIF(TRIM(empresa),''),'Mi comunidad') AS nombre FROM generales ORDER BY id LIMIT 2" ->
            listOf(mapOf("id" to 1, "nombre" to "Los Encinos · Demo"))

        // These rows carry only id and nombre; reads of reserva_por_horas or dias_anticipacion
        // find no key.
        sql == "SELECT id,nombre,reserva_por_horas,dias_anticipacion FROM cotos_areas_comunes WHERE idcoto=%s AND activo=1 ORDER BY nombre" -> listOf(
            mapOf("id" to 1, "nombre" to "Terraza y jardín"),
            mapOf("id" to 2, "nombre" to "Salón de eventos"),
            mapOf("id" to 3, "nombre" to "Cancha deportiva")
        )

        // A single property for client 1, whatever the community, client or property filters are.
        sql == "SELECT p.id,p.idcliente,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS numero_casa,CONCAT(COALESCE(cl.nombre,''),' · ',COALESCE(p.calle,''),' ',COALESCE(p.numero_casa,p.lote,''),' · Mz ',COALESCE(p.manzana,''),' Lt ',p.lote) AS nombre FROM cotos_propiedades p JOIN clientes cl ON cl.id=p.idcliente WHERE p.idcoto=%s AND p.activo=1 AND p.idcliente=%s AND (%s=0 OR p.id=%s) ORDER BY cl.nombre,p.lote LIMIT 1000" ->
            listOf(mapOf(
                "id" to 1,
                "idcliente" to 1,
                "nombre" to "Mariana López · Encinos 24 · Mz A Lt 12"
            ))

        // Parameters by index: p[1] is the area, p[2] the inclusive start date and p[3] the
        // exclusive end date.
        sql == "SELECT r.id,r.idarea,TIME_TO_SEC(r.hora_inicio)/60 AS inicio,TIME_TO_SEC(r.hora_fin)/60 AS fin,r.por_horas,DATE_FORMAT(r.fecha,'%Y-%m-%d') AS fecha,r.idcliente,COALESCE(c.nombre,'Locatario') AS cliente,r.estado FROM cotos_reservas_areas r LEFT JOIN clientes c ON c.id=r.idcliente WHERE r.idcoto=%s AND r.idarea=%s AND r.fecha>=%s AND r.fecha<%s ORDER BY r.fecha,r.id DESC LIMIT 500" -> {
            reservas.filter {
                // Ids are compared as text, so an Int 1 and a Long 1 both match "1".
                it["idarea"].toString() == p[1].toString() &&
                    it["fecha"].toString() >= p[2].toString() &&
                    it["fecha"].toString() < p[3].toString()
            }
        }

        // Returns every non-cancelled reservation for that area and day, taking the area from p[1]
        // and the date from p[2].
        sql == "SELECT id,idcliente,estado FROM cotos_reservas_areas WHERE idcoto=%s AND idarea=%s AND fecha=%s AND estado IN ('PENDIENTE','CONFIRMADA','FINALIZADA') LIMIT 1" -> {
            reservas.filter {
                it["idarea"].toString() == p[1].toString() &&
                    it["fecha"].toString() == p[2].toString() &&
                    it["estado"] != "CANCELADA"
            }
        }

        // Reports one unique index (no_unico 0) over idarea,fecha_bloqueada.
        sql.contains("information_schema.STATISTICS") ->
            listOf(mapOf("columnas" to "idarea,fecha_bloqueada", "no_unico" to 0))

        // A clock query (one that reads no table) gets the current UTC time as ISO text without
        // fractional seconds; queries over tables that merely compare with it fall through below.
        sql.contains("UTC_TIMESTAMP()") && !sql.contains(" FROM ") ->
            listOf(mapOf(
                "ahora" to LocalDateTime.now(ZoneOffset.UTC)
                    .withNano(0)
                    .toString()
            ))

        else -> emptyList()
    }

    /**
     * Returns a ResultadoEjecucionMovil; a failure is raised with error, which throws
     * IllegalStateException.
     */
    override fun execute(sql: String, p: List<Any?>): ResultadoEjecucionMovil = when {
        // p[0] is the date and p[1] the area. The clock and time-zone parameters are not checked
        // here.
        sql == "INSERT INTO cotos_reservas_areas(idcoto,idarea,idcliente,fecha,estado) SELECT a.idcoto,a.id,p.idcliente,%s,'PENDIENTE' FROM cotos_areas_comunes a JOIN generales c ON c.id=a.idcoto JOIN cotos_propiedades p ON p.idcoto=c.id WHERE a.id=%s AND a.idcoto=%s AND a.activo=1 AND p.idcliente=%s AND p.id=%s AND p.activo=1 AND p.idcliente>0 AND %s>=DATE(CONVERT_TZ(UTC_TIMESTAMP(),'+00:00',%s))" -> {
            // A date counts as taken when any non-cancelled row in the same area holds an equal
            // fecha value. Unlike the area check, this uses equals, not text.
            val ocupado = reservas.any {
                it["idarea"].toString() == p[1].toString() &&
                    it["fecha"] == p[0] &&
                    it["estado"] != "CANCELADA"
            }
            if (ocupado) error("Fecha ocupada")
            // The next id is the largest existing id plus one. With the seed ids 1 and 2, the
            // first insert gets 3; an empty list gives 1.
            val id = (reservas.maxOfOrNull { it["id"].toString().toLong() } ?: 0L) + 1L
            // The client name is chosen from p[4]: "1" gives Mariana López, anything else gives
            // Familia Hernández.
            reservas.add(mapOf(
                "id" to id,
                "idarea" to p[1],
                "fecha" to p[0],
                "cliente" to if (p[4].toString() == "1") "Mariana López" else "Familia Hernández",
                "idcliente" to p[4],
                "estado" to "PENDIENTE"
            ))
            // Passes 1 along with the new id, so the caller can learn which reservation was
            // created.
            ResultadoEjecucionMovil(1, id)
        }
        // Any UPDATE on this table is treated as a cancellation. p[0] is the reservation id and
        // p[2] the area.
        sql.startsWith("UPDATE cotos_reservas_areas") -> {
            // Only pending or confirmed rows can be cancelled, so cancelling the same row twice
            // returns 0 the second time.
            val i = reservas.indexOfFirst {
                it["id"].toString() == p[0].toString() &&
                    it["idarea"].toString() == p[2].toString() &&
                    it["estado"] in listOf("PENDIENTE", "CONFIRMADA")
            }
            if (i < 0) ResultadoEjecucionMovil(0) else {
                // The rows are read-only maps, so the row is replaced with a copy whose estado is
                // overwritten.
                reservas[i] = reservas[i] + ("estado" to "CANCELADA")
                ResultadoEjecucionMovil(1)
            }
        }
        else -> error("Operación no disponible en demo")
    }
}
