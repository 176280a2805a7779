/*
 * Builds one MySQL query that reduces a coto's cash movements to labelled rows per section and
 * month, then renders those rows as an HTML page with tabs. consulta checks the coto id and the
 * dates, then writes them straight into the SQL text. html expects those rows as string maps keyed
 * by the query's column names. It reads the FONDO row for the summary cards and hands each tab to
 * htmlSection, which filters rows by seccion and formats them through htmlTable and pesos. The
 * fourth tab also embeds the first table of ResumenContableCoto.html, which is built from the
 * separate meses list.
 */
package mx.com.belvera.shared

/**
 * Contabilidad agregada del coto para propietarios: consulta de cobros, medios de pago,
 * transferencias, gastos y fondo, y su presentación en HTML por pestañas.
 */
object TransparenciaCoto {

    /**
     * Tab titles by index. htmlSection uses index i both to pick its when branch and to read this
     * heading, so the order here must match branches 0 to 3.
     */
    val pestanas = listOf(
        "Cobros realizados",
        "Ingresos por medio de pago",
        "Transferencias y referencias",
        "Resumen mensual",
    )

    /** Series agregadas por mes + fondo/saldo. No incluye identificadores de
     *  residentes, casas, folios, notas, referencias ni cuentas bancarias. */
    fun consulta(coto: Long, desde: String, hastaExclusivo: String): String {
        // Every parameter below is pasted into the SQL text rather than bound as a parameter, so
        // these checks must run before any query text is built.
        require(coto > 0)
        CotoRules.validarFecha(desde)
        CotoRules.validarFecha(hastaExclusivo)
        // Compares the strings lexicographically. This orders dates correctly only when both use
        // the same zero-padded format, since for example "2024-9-01" would sort after
        // "2024-10-01".
        require(desde < hastaExclusivo) { "Revisa las fechas del reporte." }
        // Only the upper bound is shared by all three sources. The lower bound desde is applied
        // later, section by section. Movements before desde therefore still reach the CTEs: they
        // feed the opening balance (inicial), the all-time received totals used for anticipos, and
        // the overall saldo.
        val bodega = "p.idempresa=$coto AND p.fecha<'$hastaExclusivo'"
        // Combines the live, second and archive movement tables. The second table drops rows
        // already in cajaentradas, and the archive drops rows found in either of the other two,
        // matching on id, company, bodega, caja and folio. A movement copied into several tables
        // is therefore counted once. foliounico is cast to one collation, so the later folio
        // comparisons are made in the same collation.
        val cajaBase =
            "SELECT p.id,p.idempresa,p.idbodega,p.idcaja,p.fecha,p.importe,p.idtipopago,p.clavesat," +
            "p.entradasalida,p.idlinea,p.idsublinea,p.soloreferencia,p.ingresocancelado,p.foliocancelado," +
            "CONVERT(p.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci foliounico FROM cajaentradas p WHERE $bodega " +
            "UNION ALL " +
            "SELECT p.id,p.idempresa,p.idbodega,p.idcaja,p.fecha,p.importe,p.idtipopago,p.clavesat," +
            "p.entradasalida,p.idlinea,p.idsublinea,p.soloreferencia,p.ingresocancelado,p.foliocancelado," +
            "CONVERT(p.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci foliounico FROM cajaentradas2 p WHERE $bodega AND ${consultaDedupe("cajaentradas")} " +
            "UNION ALL " +
            "SELECT p.id,p.idempresa,p.idbodega,p.idcaja,p.fecha,p.importe,p.idtipopago,p.clavesat," +
            "p.entradasalida,p.idlinea,p.idsublinea,p.soloreferencia,p.ingresocancelado,p.foliocancelado," +
            "CONVERT(p.foliounico USING utf8mb4) COLLATE utf8mb4_general_ci foliounico FROM cajaentradasarchivo p WHERE $bodega AND ${consultaDedupe("cajaentradas")} AND ${consultaDedupe("cajaentradas2")}"
        // validos drops reference-only, cancelled and tipo 11 rows. A row counts as incoming when
        // entradasalida=0 and its amount is positive, or negative when idtipopago=7. cobros
        // assigns each receipt to the month of its latest payment. anticipos prorates each
        // receipt's received total by the share of its positive future-month charges in neto. For
        // example, 1000 received on a receipt with neto 2000 and one future month of 500 gives
        // 250. Future months start at the first day after the month containing hastaExclusivo
        // minus one day, so 2024-04-01 gives 2024-04-01 and 2024-04-15 gives 2024-05-01.
        // disponible is saldo minus anticipos.
        return ("WITH caja AS (" + cajaBase + ")," +
            """
            validos AS (
              SELECT * FROM caja x WHERE COALESCE(x.soloreferencia,0)=0 AND COALESCE(x.ingresocancelado,0)=0
               AND COALESCE(x.foliocancelado,0)=0 AND COALESCE(x.idtipopago,0)<>11
            ), conceptos AS (
              SELECT idcoto,idbodega,idcaja,folio_unico,
               SUM(CASE WHEN tipo='PLAN' THEN importe ELSE 0 END) cuotas,
               SUM(CASE WHEN tipo='RECARGO' OR (tipo='COMPENSACION' AND importe>0) THEN importe ELSE 0 END) cargos,
               -SUM(CASE WHEN tipo='DESCUENTO' OR (tipo='COMPENSACION' AND importe<0) THEN importe ELSE 0 END) descuentos,
               SUM(importe) neto
              FROM cotos_cuotas_movimientos
              WHERE idcoto=$coto AND folio_unico IS NOT NULL AND tipo IN ('PLAN','RECARGO','DESCUENTO','COMPENSACION')
              GROUP BY idcoto,idbodega,idcaja,folio_unico
            ), cuotas_caja AS (
              SELECT x.* FROM validos x
              WHERE x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0) AND x.fecha>='$desde'
                AND EXISTS(SELECT 1 FROM conceptos c WHERE c.idcoto=x.idempresa AND c.idbodega=x.idbodega
                  AND c.idcaja=x.idcaja AND ${consultaIgual("c.folio_unico", "x.foliounico")})
            ), cobros AS (
              SELECT x.idempresa,x.idbodega,x.idcaja,x.foliounico,DATE_FORMAT(MAX(x.fecha),'%Y-%m') periodo,
               SUM(ABS(x.importe)) recibido
              FROM cuotas_caja x
              GROUP BY x.idempresa,x.idbodega,x.idcaja,x.foliounico
            ), recibidos AS (
              SELECT x.idempresa,x.idbodega,x.idcaja,x.foliounico,SUM(ABS(x.importe)) recibido FROM validos x
              WHERE x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0)
              GROUP BY x.idempresa,x.idbodega,x.idcaja,x.foliounico
            ), futuros AS (
              SELECT idcoto,idbodega,idcaja,folio_unico,SUM(importe) importe FROM cotos_cuotas_movimientos
              WHERE idcoto=$coto AND fecha>=DATE_ADD(LAST_DAY(DATE_SUB('$hastaExclusivo',INTERVAL 1 DAY)),INTERVAL 1 DAY)
                AND tipo IN ('PLAN','RECARGO','DESCUENTO','COMPENSACION')
              GROUP BY idcoto,idbodega,idcaja,folio_unico,YEAR(fecha),MONTH(fecha) HAVING SUM(importe)>0
            ), anticipos AS (
              SELECT COALESCE(SUM(p.recibido*GREATEST(f.importe,0)/c.neto),0) importe FROM recibidos p
              JOIN futuros f ON f.idcoto=p.idempresa AND f.idbodega=p.idbodega AND f.idcaja=p.idcaja
               AND ${consultaIgual("f.folio_unico", "p.foliounico")}
              JOIN conceptos c ON c.idcoto=p.idempresa AND c.idbodega=p.idbodega AND c.idcaja=p.idcaja
               AND ${consultaIgual("c.folio_unico", "p.foliounico")}
              WHERE c.neto>0
            ), resultados AS (
              SELECT 'COBROS' seccion,p.periodo,'' detalle,'' subdetalle,COUNT(*) n,
               ROUND(SUM(c.cuotas),2) cuotas,ROUND(SUM(c.cargos),2) cargos,ROUND(SUM(c.descuentos),2) descuentos,
               ROUND(SUM(p.recibido),2) importe,0 gastos,0 internos,0 inicial,0 saldo,0 anticipos
              FROM cobros p
              JOIN conceptos c ON c.idcoto=p.idempresa AND c.idbodega=p.idbodega AND c.idcaja=p.idcaja
               AND ${consultaIgual("c.folio_unico", "p.foliounico")} GROUP BY p.periodo
              UNION ALL SELECT 'MEDIOS',DATE_FORMAT(x.fecha,'%Y-%m'),CASE x.idtipopago WHEN 0 THEN IF(x.clavesat=3,'Transferencias / bancos','Efectivo') WHEN 1 THEN CASE x.clavesat WHEN 28 THEN 'Tarjeta de débito' WHEN 4 THEN 'Tarjeta de crédito' ELSE 'Tarjetas bancarias' END WHEN 2 THEN 'Cheques' WHEN 3 THEN 'Vales' WHEN 4 THEN 'Transferencias / bancos' WHEN 5 THEN 'Pago personalizado' WHEN 6 THEN 'Nota de crédito' WHEN 7 THEN 'Monedero electrónico' WHEN 8 THEN 'Crédito interno' ELSE 'Otros medios' END,'',COUNT(*),0,0,0,ROUND(SUM(ABS(x.importe)),2),0,0,0,0,0 FROM cuotas_caja x
              GROUP BY YEAR(x.fecha),MONTH(x.fecha),CASE x.idtipopago WHEN 0 THEN IF(x.clavesat=3,'Transferencias / bancos','Efectivo') WHEN 1 THEN CASE x.clavesat WHEN 28 THEN 'Tarjeta de débito' WHEN 4 THEN 'Tarjeta de crédito' ELSE 'Tarjetas bancarias' END WHEN 2 THEN 'Cheques' WHEN 3 THEN 'Vales' WHEN 4 THEN 'Transferencias / bancos' WHEN 5 THEN 'Pago personalizado' WHEN 6 THEN 'Nota de crédito' WHEN 7 THEN 'Monedero electrónico' WHEN 8 THEN 'Crédito interno' ELSE 'Otros medios' END
              UNION ALL SELECT 'TRANSFERENCIAS',DATE_FORMAT(x.fecha,'%Y-%m'),'Transferencias aplicadas','',COUNT(*),0,0,0,ROUND(SUM(ABS(x.importe)),2),0,0,0,0,0 FROM cuotas_caja x
              WHERE x.idtipopago=4 OR (x.idtipopago=0 AND x.clavesat=3)
              GROUP BY YEAR(x.fecha),MONTH(x.fecha)
              UNION ALL SELECT 'GASTOS',DATE_FORMAT(x.fecha,'%Y-%m'),COALESCE(NULLIF(TRIM(c1.dato),''),'Sin clasificar'),
               COALESCE(c2.dato,''),COUNT(*),0,0,0,ROUND(SUM(ABS(x.importe)),2),0,0,0,0,0 FROM validos x
              LEFT JOIN conceptox c1 ON c1.id=x.idlinea LEFT JOIN conceptox c2 ON c2.id=x.idsublinea
              WHERE x.fecha>='$desde' AND x.entradasalida=1 AND COALESCE(x.idlinea,0)<>-1
              GROUP BY YEAR(x.fecha),MONTH(x.fecha),x.idlinea,x.idsublinea,c1.dato,c2.dato
              UNION ALL SELECT 'FONDO','',COALESCE(DATE_FORMAT(MIN(x.fecha),'%Y-%m-%d'),'$desde'),'',COUNT(*),0,0,0,
               ROUND(COALESCE(SUM(CASE WHEN x.fecha>='$desde' AND x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0) THEN ABS(x.importe) ELSE 0 END),0),2),
               ROUND(COALESCE(SUM(CASE WHEN x.fecha>='$desde' AND x.entradasalida=1 AND COALESCE(x.idlinea,0)<>-1 THEN ABS(x.importe) ELSE 0 END),0),2),
               ROUND(COALESCE(SUM(CASE WHEN x.fecha>='$desde' AND x.entradasalida=1 AND x.idlinea=-1 THEN ABS(x.importe) ELSE 0 END),0),2),
               ROUND(COALESCE(SUM(CASE WHEN x.fecha<'$desde' THEN CASE WHEN x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0) THEN ABS(x.importe) WHEN x.entradasalida=1 THEN -ABS(x.importe) ELSE 0 END ELSE 0 END),0),2),
               ROUND(COALESCE(SUM(CASE WHEN x.entradasalida=0 AND IF(x.idtipopago=7,x.importe<0,x.importe>0) THEN ABS(x.importe) WHEN x.entradasalida=1 THEN -ABS(x.importe) ELSE 0 END),0),2),ROUND((SELECT importe FROM anticipos),2) FROM validos x
            )
            SELECT resultados.*,ROUND(saldo-anticipos,2) disponible FROM resultados
            ORDER BY seccion,periodo,detalle,subdetalle
        """).trimIndent()
    }

    /** Compara dos columnas de texto con la misma intercalación utf8mb4. */
    private fun consultaIgual(columnaA: String, columnaB: String): String =
        "CONVERT($columnaA USING utf8mb4) COLLATE utf8mb4_general_ci=" +
            "CONVERT($columnaB USING utf8mb4) COLLATE utf8mb4_general_ci"

    /** Descarta filas ya presentes en `tabla` con los mismos identificadores y folio. */
    private fun consultaDedupe(tabla: String): String =
        "NOT EXISTS(SELECT 1 FROM $tabla a WHERE a.id=p.id AND a.idempresa=p.idempresa " +
            "AND a.idbodega=p.idbodega AND a.idcaja=p.idcaja AND ${consultaIgual("a.foliounico", "p.foliounico")})"

    /**
     * Heading text, text cells and the report's header values all pass through this before they
     * are placed in the markup. Numeric cells go through pesos instead.
     */
    private fun escapar(texto: String): String = CredencialMiembro.escapar(texto)

    /**
     * Turns a plain decimal string from the query into a peso amount with thousands separators and
     * exactly two decimals. For example, "-1234.5" becomes "-$1,234.50".
     */
    private fun pesos(importe: String): String {
        // Any text outside this shape shows as a dash. That includes an empty string, ".5", "1e3",
        // or a value with three or more decimals such as "12.345".
        if (!Regex("""-?[0-9]+(\.[0-9]{1,2})?""").matches(importe)) return "—"
        val partes = importe.removePrefix("-").split('.')
        // Groups the digits from the right by reversing, chunking and reversing back. For example,
        // "1234567" becomes "7654321", then "765,432,1", then "1,234,567".
        val enteros = partes[0].reversed().chunked(3).joinToString(",").reversed()
        // A missing fraction gives "00", and a single decimal is padded, so "1234.5" gets cents
        // "50".
        val cents = partes.getOrElse(1) { "" }.padEnd(2, '0')
        // The sign is taken from the original text, since it was removed before the digits were
        // split.
        return "${if (importe.startsWith("-")) "-" else ""}\$$enteros.$cents"
    }

    /**
     * desde and hasta are shown only as escaped text; the date range of the rows themselves comes
     * from whatever query produced filas. filas uses the column names of consulta, and meses is
     * passed untouched to ResumenContableCoto for the fourth tab.
     */
    fun html(
        comunidad: String,
        desde: String,
        hasta: String,
        pestana: Int,
        filas: List<Map<String, String>>,
        meses: List<Map<String, String>>,
    ): String {
        // -1 means render all four tabs one after another; 0 to 3 selects a single tab by its
        // index in pestanas.
        require(pestana in -1..3)
        // If no FONDO row is present, every card falls back to "0" and shows "$0.00".
        val fondo = filas.firstOrNull { it["seccion"] == "FONDO" } ?: emptyMap()
        val secciones = if (pestana == -1) {
            (0..3).joinToString("") { htmlSection(filas, comunidad, meses, it) }
        } else htmlSection(filas, comunidad, meses, pestana)
        // The card keys inicial, importe, gastos, saldo, internos, anticipos and disponible must
        // match the FONDO columns returned by consulta. Any missing key prints as zero rather than
        // failing.
        return """
            <!doctype html><html lang='es'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Contabilidad del coto</title>
            <style>*{box-sizing:border-box}body{font:15px -apple-system,Segoe UI,Arial;color:#173d35;background:#f4f8f4;padding:16px;margin:0}
            main{max-width:1250px;margin:auto}header{background:#054930;color:white;border-radius:16px;padding:20px}h1{font-size:24px;margin:0 0 8px}h2{font-size:21px;color:#087438}h3{color:#087438}
            .cards{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:10px;margin:16px 0}.card,section,details{background:white;border:1px solid #dfe9e0;border-radius:14px;padding:16px}
            .card strong{display:block;font-size:21px;margin-top:8px}section{margin-top:16px}p{line-height:1.55}
            table{border-collapse:collapse;width:100%;font-size:13px}th{background:#08733a;color:white;text-align:left}td,th{padding:10px;border:1px solid #ccdcd3;vertical-align:top}
            td.num{text-align:right;white-space:nowrap}.scroll{overflow-x:auto}
            footer{font-size:12px;line-height:1.6;margin-top:20px;color:#526d60}summary{cursor:pointer;font-weight:bold}
            @media(min-width:850px){.cards{grid-template-columns:repeat(4,minmax(0,1fr))}}
            @media print{body{background:white;padding:0}.scroll{overflow:visible}details{display:block}section{break-inside:auto}tr{break-inside:avoid}@page{size:landscape;margin:10mm}}
            </style><main><header><h1>Contabilidad del coto</h1>${escapar(comunidad)}
            <p>Del ${escapar(desde)} al ${escapar(hasta)}</p></header>
            <div class='cards'><div class='card'>Saldo inicial registrado<strong>${pesos(fondo["inicial"] ?: "0")}</strong></div>
            <div class='card'>Ingresos del período<strong>${pesos(fondo["importe"] ?: "0")}</strong></div>
            <div class='card'>Gastos pagados<strong>${pesos(fondo["gastos"] ?: "0")}</strong></div>
            <div class='card'>Fondo / saldo final registrado<strong>${pesos(fondo["saldo"] ?: "0")}</strong></div></div>
            <details><summary>Cómo se integra el saldo</summary>
            <p>Saldo final = saldo inicial + ingresos − gastos − retiros y ajustes internos.</p>
            <p>Retiros y ajustes internos: <strong>${pesos(fondo["internos"] ?: "0")}</strong>. Pagos recibidos para meses futuros al cierre: <strong>${pesos(fondo["anticipos"] ?: "0")}</strong>.</p>
            <p>Saldo registrado sin anticipos: <strong>${pesos(fondo["disponible"] ?: "0")}</strong>.</p>
            <p>Los ingresos generales pueden incluir otros ingresos de caja además de las cuotas cobradas que se detallan en las tres primeras pestañas. Los anticipos forman parte del dinero recibido, pero corresponden a mensualidades futuras.</p></details>
            $secciones
            <footer>Consulta agregada para propietarios. No identifica casas, residentes, adeudos individuales, referencias ni cuentas bancarias. Los importes proceden de los movimientos registrados y conservan los criterios del reporte de ingresos y caja del sistema. Fondo / saldo registrado no significa saldo bancario conciliado ni una reserva autorizada; no incluye movimientos que Administración no haya registrado. Los cobros cancelados y las bonificaciones se excluyen del efectivo recibido.</footer></main></html>
        """.trimIndent()
    }

    /**
     * Cells at an index below numDesde are escaped as text, and cells from numDesde onward are
     * formatted as money and right-aligned. This is why each caller passes the index of its first
     * amount column, which keeps the count column as plain text. Rows shorter or longer than cols
     * are not padded or cut.
     */
    private fun htmlTable(cols: List<String>, rows: List<List<String>>, numDesde: Int): String {
        val encabezado = cols.joinToString("") { "<th>${escapar(it)}</th>" }
        // An empty result still draws the header, plus one cell spanning every column, so a tab is
        // never blank.
        val cuerpo = if (rows.isEmpty()) "<tr><td colspan='${cols.size}'>Sin movimientos en este período.</td></tr>" else
            rows.joinToString("") { fila -> "<tr>" + fila.mapIndexed { i, v ->
                val numerico = i >= numDesde
                "<td${if (numerico) " class='num'" else ""}>${if (numerico) pesos(v) else escapar(v)}</td>"
            }.joinToString("") + "</tr>" }
        return "<div class='scroll'><table><thead><tr>$encabezado</tr></thead><tbody>$cuerpo</tbody></table></div>"
    }

    /**
     * Builds one tab's section from the rows whose seccion matches. Missing text fields become
     * empty, and missing amounts become "0", which pesos shows as "$0.00".
     */
    private fun htmlSection(filas: List<Map<String, String>>, comunidad: String, meses: List<Map<String, String>>, i: Int): String {
        // Keeps the query's ORDER BY on periodo, detalle and subdetalle, because filter preserves
        // list order.
        fun por(sec: String) = filas.filter { it["seccion"] == sec }
        val contenido = when (i) {
            0 -> {
                // Six headings for six values per row: periodo, n, and then the four amount
                // columns in the same order.
                val cols = listOf("Mes", "Recibos", "Cuotas vinculadas", "Cargos", "Descuentos y bonificaciones", "Importe recibido")
                val datos = por("COBROS").map { r ->
                    listOf(r["periodo"].orEmpty(), r["n"].orEmpty()) +
                        listOf("cuotas", "cargos", "descuentos", "importe").map { r[it] ?: "0" }
                }
                "<p>Cobros confirmados de cuotas, agrupados por mes. Los conceptos vinculados se presentan una vez por recibo; el importe recibido es el dinero cobrado. Los descuentos y bonificaciones no son ingresos de efectivo.</p>" +
                    htmlTable(cols, datos, 2)
            }
            1 -> {
                val cols = listOf("Mes", "Medio de pago", "Movimientos", "Importe cobrado")
                // Each row is one month and one payment-method label as grouped by the query's
                // CASE. A month can therefore appear several times.
                val datos = por("MEDIOS").map { listOf(it["periodo"].orEmpty(), it["detalle"].orEmpty(), it["n"].orEmpty(), it["importe"] ?: "0") }
                "<p>Ingresos de cuotas por medio de pago. Un recibo puede utilizar más de un medio; el conteo corresponde a movimientos de cobro.</p>" +
                    htmlTable(cols, datos, 3)
            }
            2 -> {
                val cols = listOf("Mes", "Transferencias aplicadas", "Importe recibido")
                // Counts only rows the query put into TRANSFERENCIAS, which are type 4, or type 0
                // with clavesat 3.
                val datos = por("TRANSFERENCIAS").map { listOf(it["periodo"].orEmpty(), it["n"].orEmpty(), it["importe"] ?: "0") }
                "<p>Transferencias aplicadas a cobros del coto. Se muestran totales por mes; las referencias, cuentas bancarias, folios y datos particulares se conservan en Administración.</p>" +
                    htmlTable(cols, datos, 2)
            }
            else -> {
                // Built from meses rather than filas, so this table covers whole months as
                // produced by ResumenContableCoto. It can span a different range from the other
                // tabs.
                val resumen = ResumenContableCoto.html(comunidad, meses)
                // Solo se reutiliza la primera tabla del resumen contable.
                val inicio = resumen.indexOf("<table>")
                // Adding 8 skips past the "</table>" tag itself, so the substring includes the
                // closing tag.
                val fin = resumen.indexOf("</table>", inicio) + 8
                // If the summary HTML has no table, the tab still renders with an empty scroll
                // wrapper followed by the expense table.
                val tabla = if (inicio >= 0 && fin > inicio) resumen.substring(inicio, fin) else ""
                val cols = listOf("Mes", "Cuenta", "Subcuenta", "Movimientos", "Gasto pagado")
                // Account and subaccount labels come from the query, where an empty or missing
                // account name becomes "Sin clasificar". Internal withdrawals with idlinea -1 are
                // already excluded there.
                val datos = por("GASTOS").map { listOf(it["periodo"].orEmpty(), it["detalle"].orEmpty(), it["subdetalle"].orEmpty(), it["n"].orEmpty(), it["importe"] ?: "0") }
                "<p>El resumen mensual incluye los meses completos del rango, igual al reporte del host. Los demás totales respetan las fechas exactas seleccionadas.</p>" +
                    "<div class='scroll'>$tabla</div>" +
                    "<h3>Gastos por cuenta y subcuenta</h3><p>Incluye gastos y pagos registrados en caja, sin publicar responsables, notas privadas ni documentos particulares. Los retiros y ajustes internos se separan de los gastos para evitar contarlos dos veces.</p>" +
                    htmlTable(cols, datos, 4)
            }
        }
        // i is always 0 to 3 here, because html accepts only -1 to 3 and expands -1 into that
        // range.
        return "<section><h2>${escapar(pestanas[i])}</h2>$contenido</section>"
    }
}
