/*
 * Builds a monthly income-and-expense report for one coto. consulta returns a MySQL query that
 * yields one row per month, and html renders those rows, passed as string maps keyed by the
 * query's column names, as a printable page. The query merges three cash tables, carries a running
 * balance from earlier months and estimates money received for later months.
 */
package mx.com.belvera.shared

/** Resumen mensual de ingresos y gastos. Saldo acumulado: suma de movimientos; no es saldo bancario. */
object ResumenContableCoto {
    fun consulta(coto: Long, inicio: String, hasta: String): String {
        require(coto > 0)
        CotoRules.validarFecha(inicio)
        CotoRules.validarFecha(hasta)
        // Months are counted as year*12+month so the span is a simple difference: 2024-01-01 and
        // 2024-04-01 give 24289 and 24292, a span of 3.
        val primero = inicio.take(4).toInt() * 12 + inicio.substring(5, 7).toInt()
        val ultimo = hasta.take(4).toInt() * 12 + hasta.substring(5, 7).toInt()
        // Both dates must be first-of-month and hasta 1 to 600 months after inicio; otherwise an
        // IllegalArgumentException carries the message.
        require(inicio.endsWith("-01") && hasta.endsWith("-01") && ultimo - primero in 1..600) {
            "Revisa las fechas del reporte."
        }
        // Has no lower date bound, so months before inicio still feed the opening balance;
        // foliounico is forced into one collation so it compares across tables.
        fun consultaCaja(tabla: String, alias: String) =
            "SELECT $alias.id,$alias.idempresa,$alias.idbodega,$alias.idcaja,$alias.fecha,$alias.importe," +
                "$alias.idtipopago,$alias.entradasalida,$alias.idlinea,$alias.soloreferencia,$alias.ingresocancelado," +
                "$alias.foliocancelado,CONVERT($alias.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci foliounico " +
                "FROM $tabla $alias WHERE $alias.idempresa=$coto AND $alias.fecha<'$hasta'"
        // Excludes a p row already present in the given table with the same id, company, bodega,
        // caja and foliounico.
        fun dedupe(tabla: String) =
            "NOT EXISTS(SELECT 1 FROM $tabla a WHERE a.id=p.id AND a.idempresa=p.idempresa " +
                "AND a.idbodega=p.idbodega AND a.idcaja=p.idcaja " +
                "AND CONVERT(a.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci=" +
                "CONVERT(p.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci)"
        // Takes cajaentradas first, then cajaentradas2 rows missing from it, then
        // cajaentradasarchivo rows missing from both, so a duplicated entry counts once.
        val caja = consultaCaja("cajaentradas", "p") +
            " UNION ALL " + consultaCaja("cajaentradas2", "p") + " AND ${dedupe("cajaentradas")}" +
            " UNION ALL " + consultaCaja("cajaentradasarchivo", "p") +
            " AND ${dedupe("cajaentradas")} AND ${dedupe("cajaentradas2")}"
        // meses runs from inicio up to but not including hasta. ingresos are entries
        // (entradasalida 0) with negative importe for tipo 7, positive otherwise; gastos are exits
        // with idlinea not -1; internos exits with idlinea -1; reference-only, cancelled and tipo
        // 11 rows are skipped. anticipos splits each receipt over later ledger periods by net
        // share: 300 received in January against nets of 100 (January) and 200 (February) puts 200
        // in February. disponible is saldo minus shares received by that month for later periods.
        return """
            WITH RECURSIVE meses AS (
               SELECT CAST('$inicio' AS DATE) mes UNION ALL SELECT DATE_ADD(mes,INTERVAL 1 MONTH) FROM meses WHERE DATE_ADD(mes,INTERVAL 1 MONTH)<'$hasta'
              ), caja AS ($caja), movimientos AS (
               SELECT DATE_FORMAT(x.fecha,'%Y-%m-01') mes,SUM(CASE WHEN x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0) THEN ABS(x.importe) ELSE 0 END) ingresos,
               SUM(CASE WHEN x.entradasalida=1 AND COALESCE(x.idlinea,0)<>-1 THEN ABS(x.importe) ELSE 0 END) gastos,
               SUM(CASE WHEN x.entradasalida=1 AND x.idlinea=-1 THEN ABS(x.importe) ELSE 0 END) internos
               FROM caja x WHERE COALESCE(x.soloreferencia,0)=0 AND COALESCE(x.ingresocancelado,0)=0 AND COALESCE(x.foliocancelado,0)=0 AND COALESCE(x.idtipopago,0)<>11 GROUP BY YEAR(x.fecha),MONTH(x.fecha)
              ), recibidos AS (
               SELECT x.idempresa,x.idbodega,x.idcaja,x.foliounico,DATE_FORMAT(x.fecha,'%Y-%m-01') mes,SUM(ABS(x.importe)) recibido
               FROM caja x WHERE COALESCE(x.soloreferencia,0)=0 AND COALESCE(x.ingresocancelado,0)=0 AND COALESCE(x.foliocancelado,0)=0 AND COALESCE(x.idtipopago,0)<>11 AND x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0) GROUP BY x.idempresa,x.idbodega,x.idcaja,x.foliounico,YEAR(x.fecha),MONTH(x.fecha)
              ), ledger AS (
               SELECT idcoto,idbodega,idcaja,folio_unico,DATE_FORMAT(fecha,'%Y-%m-01') periodo,SUM(importe) neto FROM cotos_cuotas_movimientos
               WHERE idcoto=$coto AND folio_unico IS NOT NULL AND tipo IN ('PLAN','RECARGO','DESCUENTO','COMPENSACION') GROUP BY idcoto,idbodega,idcaja,folio_unico,YEAR(fecha),MONTH(fecha)
              ), neto AS (
               SELECT idcoto,idbodega,idcaja,folio_unico,SUM(importe) total FROM cotos_cuotas_movimientos
               WHERE idcoto=$coto AND folio_unico IS NOT NULL AND tipo IN ('PLAN','RECARGO','DESCUENTO','COMPENSACION') GROUP BY idcoto,idbodega,idcaja,folio_unico
              ), anticipos AS (
               SELECT p.mes,m.periodo,SUM(p.recibido*m.neto/n.total) importe FROM recibidos p
               JOIN ledger m ON p.idempresa=m.idcoto AND p.idbodega=m.idbodega AND p.idcaja=m.idcaja AND CONVERT(p.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci=CONVERT(m.folio_unico USING utf8mb4) COLLATE utf8mb4_general_ci
               JOIN neto n ON p.idempresa=n.idcoto AND p.idbodega=n.idbodega AND p.idcaja=n.idcaja AND CONVERT(p.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci=CONVERT(n.folio_unico USING utf8mb4) COLLATE utf8mb4_general_ci
               WHERE n.total>0 AND m.neto>0 AND m.periodo>p.mes GROUP BY p.mes,m.periodo
              ), resumen AS (
               SELECT DATE_FORMAT(m.mes,'%Y-%m-01') mes,ROUND(COALESCE(x.ingresos,0),2) ingresos,ROUND(COALESCE(x.gastos,0),2) gastos,
               ROUND(COALESCE(x.internos,0),2) internos,ROUND(COALESCE(x.ingresos,0)-COALESCE(x.gastos,0),2) resultado,
               ROUND(COALESCE((SELECT SUM(a.ingresos-a.gastos-a.internos) FROM movimientos a WHERE a.mes<'$inicio'),0)+SUM(COALESCE(x.ingresos,0)-COALESCE(x.gastos,0)-COALESCE(x.internos,0)) OVER(ORDER BY m.mes),2) saldo,
               ROUND(COALESCE((SELECT SUM(a.importe) FROM anticipos a WHERE a.mes<DATE_ADD(m.mes,INTERVAL 1 MONTH) AND a.periodo>=DATE_ADD(m.mes,INTERVAL 1 MONTH)),0),2) anticipos
               FROM meses m LEFT JOIN movimientos x ON x.mes=m.mes
              ) SELECT mes,ingresos,gastos,internos,resultado,saldo,anticipos,ROUND(saldo-anticipos,2) disponible FROM resumen ORDER BY mes
        """.trimIndent()
    }

    /**
     * Values arrive as strings; a missing key shows as an empty month cell or a dash in number
     * cells.
     */
    fun html(comunidad: String, filas: List<Map<String, String>>): String {
        fun e(v: String) = CredencialMiembro.escapar(v)
        // Formats a decimal string with thousands commas and two decimals, so -1234567.5 becomes
        // -$1,234,567.50; text not matching the pattern shows a dash.
        fun dinero(v: String): String {
            if (!Regex("-?[0-9]+(\\.[0-9]{1,2})?").matches(v)) return "—"
            val neg = v.startsWith("-")
            val p = v.removePrefix("-").split(".")
            // Commas come from reversing, chunking by three and reversing back; leading zeros drop
            // but an all-zero integer part stays 0.
            val entero = p[0].trimStart('0').ifEmpty { "0" }.reversed().chunked(3).joinToString(",").reversed()
            return (if (neg) "-" else "") + "$" + entero + "." + p.getOrElse(1) { "" }.padEnd(2, '0')
        }
        val meses = listOf("ENERO", "FEBRERO", "MARZO", "ABRIL", "MAYO", "JUNIO", "JULIO", "AGOSTO", "SEPTIEMBRE", "OCTUBRE", "NOVIEMBRE", "DICIEMBRE")
        // Shows the first and last months as MM/YYYY, or the raw value if shorter; no rows gives
        // empty strings.
        val desde = filas.firstOrNull()?.get("mes").orEmpty().let { if (it.length >= 7) "${it.substring(5, 7)}/${it.take(4)}" else it }
        val hasta = filas.lastOrNull()?.get("mes").orEmpty().let { if (it.length >= 7) "${it.substring(5, 7)}/${it.take(4)}" else it }
        val columnas = listOf("Mes", "Ingresos cobrados", "Gastos pagados", "Retiros / ajustes internos", "Resultado del mes", "Saldo acumulado registrado", "Pagos de meses futuros", "Saldo sin anticipos")
        val encabezados = columnas.joinToString("") { "<th>${e(it)}</th>" }
        val tabla = filas.joinToString("") { fila ->
            "<tr>" + listOf("mes", "ingresos", "gastos", "internos", "resultado", "saldo", "anticipos", "disponible")
                .mapIndexed { i, k ->
                    val v = fila[k].orEmpty()
                    // Turns the MM part into a Spanish month name, so 2024-03-01 shows as MARZO
                    // 2024; an unparsable or out-of-range month keeps the raw value.
                    if (i == 0) "<td>${e(if (v.length >= 7) meses.getOrNull(v.substring(5, 7).toIntOrNull()?.minus(1) ?: -1)?.let { "$it ${v.take(4)}" } ?: v else v)}</td>"
                    else "<td class='num'>${e(dinero(v))}</td>"
                }.joinToString("") + "</tr>"
        }
        // All inserted text passes through e; the print stylesheet hides the button and asks for
        // landscape pages.
        return """<!doctype html><html lang='es'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Ingresos y gastos Condominia</title><style>body{font:12px Arial;color:#174334;margin:25px}th{background:#08733a;color:white}td,th{padding:9px;border:1px solid #ccdcd3}table{border-collapse:collapse;width:100%}.num{text-align:right}@media print{button{display:none}@page{size:landscape}}</style><button onclick='window.print()'>Imprimir / Guardar PDF</button><h1>Ingresos y gastos del fraccionamiento</h1><p>${e("Resumen mensual · $desde a $hasta")}</p><table><tr>$encabezados</tr>$tabla</table><p>${e("Incluye Gastos y pagos a proveedores del mismo sistema. Saldo registrado: movimientos existentes, no saldo bancario conciliado. Anticipos: cobros aplicados a meses futuros, distribuidos por el neto del recibo.")}</p></html>""".trimIndent()
    }
}
