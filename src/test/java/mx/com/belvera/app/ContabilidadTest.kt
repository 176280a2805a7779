/*
 * Checks the accounting features. movimientos rebuilds a known cash and fee history for one house
 * of coto 702. The transparency report and account statement of CotoRepository are then checked
 * figure by figure. A second test walks the demo menu through reservations, the statement and the
 * accounting WebView, including its export and a reload cut short by closing the app. A third
 * builds a receipt from the template, then reads a published ticket. Every test that touches 702
 * removes its generales row in finally.
 */
package mx.com.belvera.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import mx.com.belvera.app.Pantalla.esperar
import mx.com.belvera.app.Pantalla.tocar
import mx.com.belvera.shared.TransparenciaCoto
import mx.com.belvera.shared.Usuario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ContabilidadTest {
    /**
     * Returns the view and all its descendants, each parent before its children.
     */
    private fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    /** Known cash movements and fees of one house in coto 702 (March 2024 report, statement March to May). */
    private val db = BaseDePrueba.sql()

    /**
     * Deletes before inserting, so a rerun or an earlier failure always starts from the same fixed
     * ids 702, 7003 and 7103.
     */
    private fun movimientos() = listOf(
        "DELETE FROM cajaentradas WHERE idempresa=702", "DELETE FROM cotos_cuotas_movimientos WHERE idcoto=702",
        "DELETE FROM cotos_propiedades WHERE idcoto=702", "DELETE FROM generales WHERE id=702", "DELETE FROM clientes WHERE id=7003",
        "INSERT INTO generales(id,empresa) VALUES (702,'Coto Ocho')", "INSERT INTO clientes(id,nombre) VALUES (7003,'Carla')",
        "INSERT INTO cotos_propiedades(id,idcoto,idcliente,numero_casa,lote,activo) VALUES (7103,702,7003,'9','9',1)",
        // Before the range 100 in; in March 500 by transfer (fee F-1), 200 spent, 50 withdrawn internally.
        "INSERT INTO cajaentradas(id,idempresa,idbodega,idcaja,fecha,importe,idtipopago,clavesat,entradasalida,idlinea,foliounico) VALUES " +
            "(1,702,0,0,'2024-02-10 10:00:00',100,0,0,0,0,'F-0'),(2,702,0,0,'2024-03-05 10:00:00',500,4,0,0,0,'F-1')," +
            "(3,702,0,0,'2024-03-20 10:00:00',200,0,0,1,0,'G-1'),(4,702,0,0,'2024-03-21 10:00:00',50,0,0,1,-1,'R-1')",
        // March paid by plan, April a late fee paid but the fee owed, May overpaid by 100.
        "INSERT INTO cotos_cuotas_movimientos(idcoto,idcliente,idpropiedad,fecha,folio_unico,tipo,importe) VALUES " +
            "(702,7003,7103,'2024-03-01',NULL,'CARGO',500),(702,7003,7103,'2024-03-01','F-1','PLAN',500)," +
            "(702,7003,7103,'2024-04-01',NULL,'CARGO',500),(702,7003,7103,'2024-04-01','F-3','RECARGO',20)," +
            "(702,7003,7103,'2024-05-01',NULL,'CARGO',500),(702,7003,7103,'2024-05-01','F-2','PAGO',600)",
    ).forEach { db.execute(it, emptyList()) }

    @Test
    fun cifrasDelReporteYSaldoDelEstadoDeCuenta() = try {
        movimientos()
        val repo = CotoRepository(db)
        val d = repo.transparenciaCoto(702, LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 31))
        assertEquals(listOf("Coto Ocho", "2024-03-01", "2024-03-31"), listOf(d.nombre, d.desde, d.hasta))
        val fondo = d.filas.single { it["seccion"] == "FONDO" }
        assertEquals(listOf("2024-02-10", "100.00", "500.00", "200.00", "50.00", "350.00"),
            listOf("detalle", "inicial", "importe", "gastos", "internos", "saldo").map { fondo[it] })
        // One charge of 500 collected.
        assertEquals(listOf("1", "500.00"), d.filas.single { it["seccion"] == "COBROS" }.let { listOf(it["n"], it["importe"]) })
        // The 500 entry has payment type 4, which appears here as a transfer.
        assertEquals("500.00", d.filas.single { it["seccion"] == "TRANSFERENCIAS" }["importe"])
        // One month: 500 income minus 200 spending gives a result of 300, and the running balance
        // of 350 includes the opening 100.
        assertEquals(listOf("2024-03-01", "500.00", "200.00", "300.00", "350.00"),
            d.meses.single().let { m -> listOf("mes", "ingresos", "gastos", "resultado", "saldo").map { m[it] } })
        // The rendered HTML must show the final balance with its dollar sign. -1 is passed as the
        // fourth argument.
        assertTrue(TransparenciaCoto.html(d.nombre, d.desde, d.hasta, -1, d.filas, d.meses).contains("\$350.00"))

        // The statement spans the three charged months.
        val cuenta = repo.estadoCuenta(702, Usuario(7003, "Carla"))
        assertEquals(listOf("Marzo 2024", "Abril 2024", "Mayo 2024"), cuenta.meses.map { it["Mes"] })
        // March nets 0. April's 500 fee stays owed, and its 20 late fee, paid separately, adds
        // nothing. May's 100 overpayment is not netted against April, so the month balances sum to
        // 500.
        assertEquals(BigDecimal("500.00"), cuenta.meses.sumOf { BigDecimal(it["Saldo"].toString()) })
        // May's extra 100 is reported as credit.
        assertEquals(BigDecimal("100.00"), cuenta.saldoFavor)
    } finally {
        // The licence check wants a single community in generales: the other tests share this database.
        db.execute("DELETE FROM generales WHERE id=702", emptyList())
    }

    // FileProvider keeps each authority's folders in a static cache, while every Robolectric test has its own cache
    // folder: forget them before and after, so this test and the others sharing the JVM each get their own.
    private fun olvidarRutasDelFileProvider() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test
    fun desdeElMenuReservasEstadoDeCuentaYReporteQueSeExporta() = try {
        // Clears the cache before the test too, since an earlier test in the same JVM may have
        // left its folders there.
        olvidarRutasDelFileProvider()
        RuntimeEnvironment.getApplication().getSharedPreferences("belvera_actualizaciones", Context.MODE_PRIVATE).edit().putLong("consulta", System.currentTimeMillis()).commit()
        val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = pantalla.get()
        // Always goes through entrarDemo, and every figure checked here comes from the demo's
        // data.
        Pantalla.entrarDemo(a)
        tocar(a, "Reservas")
        esperar(a, "Familia Hernández · Confirmada")
        tocar(a, "Volver")
        tocar(a, "Estado de cuenta")
        esperar(a, "Saldo pendiente: $0.00")
        tocar(a, "Volver")
        tocar(a, "Contabilidad del coto")
        val web = vistas(Pantalla.raiz(a)).filterIsInstance<WebView>().single()
        // The WebView's first load only arrives after some idling, so the test waits up to 200
        // rounds of 10 ms for it.
        repeat(200) { if (shadowOf(web).lastLoadDataWithBaseURL == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Cobros realizados"))
        // The Mensual view reloads the same WebView with the monthly summary.
        tocar(a, "Mensual")
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Resumen mensual"))
        tocar(a, "Exportar HTML completo")
        // Export opens a chooser. The actual send intent, with its file stream, is in
        // EXTRA_INTENT.
        val envio = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("mx.com.belvera.app.invitaciones", uri.authority)
        // Reads the exported file back from the shared cache folder, using the uri's last segment
        // as its name.
        val html = File(a.cacheDir, "invitaciones_compartidas/${uri.lastPathSegment}").readText()
        assertTrue(html.contains("Cobros realizados") && html.contains("Transferencias y referencias") && html.contains("Resumen mensual"))
        // The app closed while the report reloads: no error dialog follows.
        val antes = ShadowAlertDialog.getLatestAlertDialog()
        vistas(Pantalla.raiz(a)).first { (it as? Button)?.text == "Actualizar reporte" }.performClick()
        // Destroys the activity while the reload started by the click is still pending.
        pantalla.pause().stop().destroy()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The same dialog object as before means no error dialog was shown after the close.
        assertSame(antes, ShadowAlertDialog.getLatestAlertDialog())
    } finally {
        olvidarRutasDelFileProvider()
    }

    @Test
    fun reciboGeneradoYPublicado() = try {
        movimientos()
        // The receipt must embed the community's logo as a data URI.
        db.execute("UPDATE generales SET logo='iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==' WHERE id=702", emptyList())
        val c = RuntimeEnvironment.getApplication()
        // Removing the file first means the first obtener finds nothing published and has to
        // generate the receipt.
        val ticket = File("target/tickets/clientes/7/BELVERA/Tickets/F-2.html").apply { delete(); parentFile!!.mkdirs() }
        val inicial = DatosReciboCarta(ReciboPropietario("F-2", "Carla", "Coto Ocho"), emptyMap(), emptyMap(), emptyMap(), listOf("7"), "belvera")
        // Completes the receipt's data from the database. obtener calls it only on the generated
        // path.
        val completo = { CotoRepository(db).reciboCompleto(702, Usuario(7003, "Carla"), inicial) }
        // Not published yet (the tickets stub answers 404): generated from the template with the full data.
        val generado = ReciboCartaMovil.obtener(c, inicial, "ES", completo)
        assertEquals("GENERADO", generado.origen)
        // Besides the folio and name, the HTML shows the month and the 600 of payment F-2, both
        // filled in by completo.
        listOf("Recibo de dinero", "F-2", "Carla", "2024-05", "\$600.00", "data:image/png;base64,").forEach { assertTrue(it, generado.html.contains(it)) }
        // Published: stubs/api_tickets.py serves it and nothing is completed.
        ticket.writeText("<html><body><h1>Recibo de dinero</h1><p>Folio F-2 · Coto Ocho</p></body></html>")
        // The lambda fails if called, so the published path must not complete anything.
        val publicado = ReciboCartaMovil.obtener(c, inicial, "ES") { error("el ticket publicado no se completa") }
        assertEquals(listOf("PUBLICADO", ticket.readText()), listOf(publicado.origen, publicado.html))
    } finally {
        db.execute("DELETE FROM generales WHERE id=702", emptyList())
    }
}
