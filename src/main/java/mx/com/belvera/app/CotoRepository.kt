package mx.com.belvera.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.CotoQueries
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.FuncionesComunidad
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva
import mx.com.belvera.shared.ResultadoReserva
import mx.com.belvera.shared.ResumenContableCoto
import mx.com.belvera.shared.TransparenciaCoto
import mx.com.belvera.shared.Usuario

/** Consultas de la comunidad sobre [db] (servidor o demo); [zona] es la zona horaria del coto. Bloquea: llamar fuera del hilo principal. */
class CotoRepository(private val db: CotoSql, private val zona: ZoneId = ZoneId.of("America/Mexico_City")) {

    /** La fecha de hoy en el coto, con el reloj del servidor. */
    fun hoy(): LocalDate {
        val ahora = db.query("SELECT DATE_FORMAT(UTC_TIMESTAMP(),'%Y-%m-%dT%H:%i:%s') AS ahora", emptyList()).firstOrNull()?.texto("ahora")
        return LocalDateTime.parse(checkNotNull(ahora) { "No se pudo leer la fecha del servidor." })
            .atOffset(ZoneOffset.UTC).atZoneSameInstant(zona).toLocalDate()
    }

    fun funcionesOcultas(coto: Long?): List<String> = db.query(FuncionesComunidad.consulta, listOf(coto)).map { it.texto("funcion") }

    /** El logo (Base64 en generales.logo) como imagen, o null si no hay. */
    fun logoComunidad(id: Long?): Bitmap? {
        val logo = db.query("SELECT logo FROM generales WHERE id=%s", listOf(id)).firstOrNull()?.texto("logo").orEmpty()
        if (logo.isBlank()) return null
        val bytes = Base64.decode(logo, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Contabilidad de [desde] a [hasta] (inclusive); los meses completos del rango van en [DatosTransparenciaCoto.meses]. */
    fun transparenciaCoto(coto: Long, desde: LocalDate, hasta: LocalDate): DatosTransparenciaCoto {
        val filas = db.query(TransparenciaCoto.consulta(coto, desde.toString(), hasta.plusDays(1).toString()), emptyList())
        val meses = db.query(
            ResumenContableCoto.consulta(coto, desde.withDayOfMonth(1).toString(), hasta.withDayOfMonth(1).plusMonths(1).toString()),
            emptyList(),
        )
        // Fechas ISO: también forman el nombre del archivo exportado, que no admite '/'.
        return DatosTransparenciaCoto(nombre(coto), desde.toString(), hasta.toString(), filas.map(::textos), meses.map(::textos))
    }

    private fun textos(fila: Map<String, Any?>): Map<String, String> =
        fila.entries.associate { (k, v) -> k to if (v is BigDecimal) v.toPlainString() else v?.toString().orEmpty() }

    fun nombre(coto: Long) = db.query(CotoQueries.cotos, emptyList()).firstOrNull { it.texto("id") == coto.toString() }?.texto("nombre").orEmpty()

    fun areas(coto: Long) = db.query(CotoQueries.areas, listOf(coto)).map {
        Area(it.texto("id").toLong(), it.texto("nombre"), it.entero("reserva_por_horas") == 1,
            if (it["dias_anticipacion"] == null) 30 else it.entero("dias_anticipacion"))
    }

    /** Las propiedades del titular; un miembro solo ve la suya. */
    fun propiedades(coto: Long, u: Usuario) = db.query(CotoQueries.propiedades, listOf(coto, u.titular, u.propiedad, u.propiedad)).map {
        Propiedad(it.texto("id").toLong(), it.texto("idcliente").toLong(), it.texto("nombre"), it.texto("numero_casa"))
    }

    /** Reservas del área de [desde] hasta antes de [hastaExclusivo]. */
    fun reservas(coto: Long, area: Long, desde: LocalDate, hastaExclusivo: LocalDate) =
        db.query(CotoQueries.reservas, listOf(coto, area, desde.toString(), hastaExclusivo.toString())).map {
            Reserva(it.texto("id").toLong(), it.texto("idarea").toLong(), it.texto("fecha"), it.texto("cliente"), it.texto("estado"),
                it.texto("idcliente").toLong(), if (it["inicio"] == null) 0 else it.entero("inicio"),
                if (it["fin"] == null) 1440 else it.entero("fin"), it.entero("por_horas") == 1)
        }

    /** Reserva el día completo; un día ya ocupado se rechaza, salvo que la reserva sea de la misma casa (nueva = false). */
    fun reservar(coto: Long, area: Long, p: Propiedad, fecha: String): ResultadoReserva {
        CotoRules.validarFecha(fecha)
        db.query(CotoQueries.existente, listOf(coto, area, fecha)).firstOrNull()?.let {
            require(it.texto("idcliente") == p.cliente.toString()) { "Ese día ya está reservado." }
            return ResultadoReserva(it.texto("id").toLong(), false)
        }
        // Sin el índice único (idarea, fecha_bloqueada) dos reservas simultáneas podrían ocupar el mismo día.
        val indices = db.query("SELECT GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS columnas,MIN(NON_UNIQUE) AS no_unico " +
            "FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='cotos_reservas_areas' GROUP BY INDEX_NAME", emptyList())
        require(indices.any { it.texto("columnas") == "idarea,fecha_bloqueada" && it.entero("no_unico") == 0 }) {
            "La base de la comunidad no protege las reservas duplicadas; avisa a la administración."
        }
        val desfase = zona.rules.getOffset(Instant.now()).id.replace("Z", "+00:00")
        val r = db.execute(CotoQueries.insertar, listOf(fecha, area, coto, p.cliente, p.id, fecha, desfase))
        require(r.filas > 0) { "No se pudo reservar: elige hoy o una fecha futura y una casa activa." }
        return ResultadoReserva(r.insertID, true)
    }

    /** Cancela una reserva pendiente o confirmada del cliente [cliente]. */
    fun cancelar(coto: Long, r: Reserva, cliente: Long) {
        require(CotoRules.transicion(r.estado, "CANCELADA", r.fecha, hoy().toString())) { "Esta reserva ya no se puede cancelar." }
        val resultado = db.execute("UPDATE cotos_reservas_areas SET estado='CANCELADA' WHERE id=%s AND idcoto=%s AND idarea=%s AND idcliente=%s " +
            "AND estado IN ('PENDIENTE','CONFIRMADA')", listOf(r.id, coto, r.area, cliente))
        require(resultado.filas > 0) { "La reserva cambió; actualiza la lista." }
    }

    /** Estado de cuenta por mes; saldo a favor = lo abonado de más en cada mes (abono − cuota − recargos − descuento). */
    fun estadoCuenta(coto: Long, u: Usuario): CuentaPropietario {
        val meses = db.query(ConsultasCuentaCoto.estado, listOf(coto, u.titular, u.propiedad, u.propiedad))
            .map(::textos)
        fun n(f: Map<String, String>, k: String) = f[k]?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val favor = meses.sumOf { (n(it, "Abono") - n(it, "Cuota") - n(it, "Recargos") - n(it, "Descuento")).max(BigDecimal.ZERO) }
        return CuentaPropietario(meses, favor)
    }

    /** Datos completos del recibo [folio] para generarlo con la plantilla. */
    fun reciboCompleto(coto: Long, u: Usuario, inicial: DatosReciboCarta): DatosReciboCarta {
        val empresa = db.query("SELECT id,empresa,logo FROM generales WHERE id=%s", listOf(coto)).firstOrNull()
        val cliente = db.query("SELECT id,nombre,nombrefactura,nombrecomercial,rfc,rfcfactura FROM clientes WHERE id=%s", listOf(u.titular)).firstOrNull()
        val cabecera = db.query("SELECT m.folio_unico AS folio,DATE_FORMAT(MAX(m.fecha),'%Y-%m-%d') AS fecha," +
            "ROUND(SUM(CASE WHEN m.tipo='PAGO' THEN ABS(m.importe) WHEN m.tipo IN ('PLAN','RECARGO','DESCUENTO','COMPENSACION') THEN m.importe ELSE 0 END),2) AS importe," +
            "GROUP_CONCAT(DISTINCT DATE_FORMAT(m.fecha,'%Y-%m') ORDER BY DATE_FORMAT(m.fecha,'%Y-%m') SEPARATOR ', ') AS periodos," +
            "GROUP_CONCAT(DISTINCT p.numero_casa SEPARATOR ', ') AS casa FROM cotos_cuotas_movimientos m " +
            "LEFT JOIN cotos_propiedades p ON p.id=m.idpropiedad WHERE m.idcoto=%s AND m.idcliente=%s AND m.folio_unico=%s GROUP BY m.folio_unico",
            listOf(coto, u.titular, inicial.recibo.folio)).firstOrNull()
        checkNotNull(cabecera) { "No se encontró el recibo ${inicial.recibo.folio}." }
        return inicial.copy(empresa = textos(empresa.orEmpty()), cliente = textos(cliente.orEmpty()), cabecera = textos(cabecera))
    }
}
