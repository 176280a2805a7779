/*
 * Holds one SQL statement that builds a community statement of account. It returns one row per
 * property and calendar month, with the Spanish month name, house number, owner name, merged
 * folios and rounded charge, surcharge, discount, payment and balance. Its four %s slots take the
 * community id, the client id and then a property id twice, where 0 lists every active property.
 */
package mx.com.belvera.shared

object EstadoCuentaComunidad {
    /**
     * A movement counts when it has a date and is a CARGO, or already has a folio, or matches a
     * house-level prepared charge for its operation. Failing those, it can match a community-level
     * one, but only when the property has no house-level rows. Cuota is the larger of the charges
     * and confirmed plus pending plan. Saldo subtracts confirmed plan and payments, adds pending
     * adjustments and floors at zero. Example: charges 500, confirmed 300, pending 100, payments
     * 50, pending adjustments 20 gives Cuota 500 and Saldo 170. A null activo counts as active.
     */
    val consulta = """
        SELECT m.idpropiedad AS IdPropiedad,m.PeriodoClave,
         CONCAT(ELT(MONTH(m.PeriodoClave),'Enero','Febrero','Marzo','Abril','Mayo','Junio','Julio','Agosto','Septiembre','Octubre','Noviembre','Diciembre'),' ',YEAR(m.PeriodoClave)) AS Mes,
         COALESCE(p.numero_casa,'') AS Casa,COALESCE(c.nombre,'') AS Propietario,m.FolioUnico,m.Cuota,m.Recargos,m.Descuento,m.Abono,m.Saldo
         FROM (SELECT z.idcoto,z.idpropiedad,z.fecha AS PeriodoClave,z.IdMovimiento,z.FolioUnico,
         ROUND(GREATEST(z.original,z.confirmado+z.preparado),2) AS Cuota,
         ROUND(z.recargos,2) AS Recargos,ROUND(z.descuentos,2) AS Descuento,
         ROUND(z.confirmado+z.ajustes_cobrados+z.pagos,2) AS Abono,
         ROUND(GREATEST(0,GREATEST(z.original,z.confirmado+z.preparado)-z.confirmado+z.ajustes_pendientes-z.pagos),2) AS Saldo
         FROM (
         SELECT a.idcoto,a.idpropiedad,DATE_FORMAT(a.fecha,'%Y-%m-01') AS fecha,MIN(a.id) AS IdMovimiento,
         GROUP_CONCAT(DISTINCT NULLIF(a.folio_unico,'') ORDER BY a.folio_unico SEPARATOR ', ') AS FolioUnico,
         SUM(CASE WHEN a.tipo='CARGO' THEN a.importe ELSE 0 END) AS original,
         SUM(CASE WHEN a.tipo='PLAN' AND a.folio_unico IS NOT NULL THEN a.importe ELSE 0 END) AS confirmado,
         SUM(CASE WHEN a.tipo='PLAN' AND a.folio_unico IS NULL THEN a.importe ELSE 0 END) AS preparado,
         SUM(CASE WHEN a.tipo='RECARGO' THEN a.importe ELSE 0 END) AS recargos,
         SUM(CASE WHEN a.tipo IN ('DESCUENTO','COMPENSACION') THEN a.importe ELSE 0 END) AS descuentos,
         SUM(CASE WHEN a.tipo IN ('RECARGO','DESCUENTO','COMPENSACION') AND a.folio_unico IS NOT NULL THEN a.importe ELSE 0 END) AS ajustes_cobrados,
         SUM(CASE WHEN a.tipo IN ('RECARGO','DESCUENTO','COMPENSACION') AND a.folio_unico IS NULL THEN a.importe ELSE 0 END) AS ajustes_pendientes,
         SUM(CASE WHEN a.tipo='PAGO' AND a.folio_unico IS NOT NULL THEN ABS(a.importe) ELSE 0 END) AS pagos
         FROM cotos_cuotas_movimientos a WHERE a.fecha IS NOT NULL AND (a.tipo='CARGO' OR a.folio_unico IS NOT NULL OR
         EXISTS(SELECT 1 FROM cotos_cobros_preparados_casa h WHERE h.idcoto=a.idcoto AND h.idcliente=a.idcliente AND h.idpropiedad=a.idpropiedad AND h.operacion=a.operacion_cobro) OR
         (NOT EXISTS(SELECT 1 FROM cotos_cobros_preparados_casa h WHERE h.idcoto=a.idcoto AND h.idcliente=a.idcliente AND h.idpropiedad=a.idpropiedad) AND EXISTS(SELECT 1 FROM cotos_cobros_preparados h WHERE h.idcoto=a.idcoto AND h.idcliente=a.idcliente AND h.operacion=a.operacion_cobro)))
         GROUP BY a.idcoto,a.idpropiedad,DATE_FORMAT(a.fecha,'%Y-%m-01')
         ) z) m JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcoto=m.idcoto JOIN clientes c ON c.id=p.idcliente
         WHERE m.idcoto=%s AND p.idcliente=%s AND (%s=0 OR p.id=%s) AND COALESCE(p.activo,1)=1
         ORDER BY m.PeriodoClave,m.idpropiedad
    """.trimIndent()
}
