/*
 * Shows the coto's accounting report for one date range in a full-screen dialog, fetched from the
 * repository and drawn as HTML in a WebView. mostrar builds the layout once and starts the first
 * load. The date buttons, range presets and refresh button change desde and hasta and call cargar,
 * which queries on the IO dispatcher and then calls pintar to draw the selected tab. The busy flag
 * blocks date changes and overlapping loads while a query runs. Export and print reuse the last
 * loaded datos and render every tab at once.
 */
package mx.com.belvera.app

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.TransparenciaCoto

/** Diálogo con el reporte de contabilidad del coto: filtros de fechas, pestañas, exportación e impresión. */
class PantallaResumenCoto(
    private val activity: ComponentActivity,
    private val repo: CotoRepository,
    private val coto: Long,
) {
    private val dialog = Dialog(activity)
    private val root = Ui.col(activity)
    private val web = WebView(activity)
    /**
     * Stays null until the first successful load; html and pintar do nothing while it is null.
     */
    private var datos: DatosTransparenciaCoto? = null
    /**
     * Index into TransparenciaCoto.pestanas and into the pestanas button list; html passes it
     * through, or -1 for the full report.
     */
    private var tab = 0
    /**
     * Starts as the device date, but each load replaces it with repo.hoy(), so later presets are
     * computed from the repository's date.
     */
    private var hoy = LocalDate.now()
    /**
     * The default range is the current month: a day in February of a leap year gives the 1st
     * through the 29th.
     */
    private var desde = hoy.withDayOfMonth(1)
    private var hasta = hoy.withDayOfMonth(hoy.lengthOfMonth())
    private val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * True from the start of cargar until its finally block; fecha, rango and cargar return at
     * once while it is set.
     */
    private var busy = false
    private val botonDesde = Ui.button(activity, "Desde", true) { fecha(true) }
    private val botonHasta = Ui.button(activity, "Hasta", true) { fecha(false) }
    private val filtros = Ui.col(activity)
    private val filtroBoton = Ui.button(activity, "Filtros de fechas", true) {
        // Toggles the date filter panel, which cargar hides again after each successful load.
        filtros.visibility = if (filtros.visibility == View.GONE) View.VISIBLE else View.GONE
    }
    private val pestanas = mutableListOf<Button>()
    /**
     * Holds the WebViews that are waiting to print.
     */
    private val impresiones = mutableListOf<WebView>()

    fun mostrar() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        root.setPadding(12,12,12,12); root.setBackgroundColor(Ui.bg)
        Ui.item(root, Ui.text(activity, "Contabilidad del coto", 22f, Ui.dark, true))
        val herramientas = Ui.row(activity)
        herramientas.addView(filtroBoton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        herramientas.addView(
            Ui.button(activity, "Actualizar reporte") { cargar() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        Ui.item(root, herramientas)
        Ui.item(root, filtros)
        // The filters start hidden, even though their buttons are added to them below.
        filtros.visibility = View.GONE

        val botones = Ui.row(activity)
        botones.addView(botonDesde, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        botones.addView(botonHasta, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        Ui.item(filtros, botones)
        val rangos = Ui.row(activity)
        listOf("Hoy", "Mes", "Trimestre", "Rangos").forEach {
            rangos.addView(Ui.button(activity, it, true) { rango(it) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        Ui.item(filtros, rangos)
        val tabs = Ui.row(activity)
        // Adds one button per entry in TransparenciaCoto.pestanas; its label comes from a fixed
        // four-item list by index i, and pestana becomes its contentDescription.
        TransparenciaCoto.pestanas.forEachIndexed { i, pestana ->
            val botonPestana = Ui.button(activity, listOf("Cobros", "Medios", "Transferencias", "Mensual")[i], true) {
                tab = i
                pintar()
            }
            botonPestana.textSize = 13f
            botonPestana.contentDescription = pestana
            pestanas += botonPestana
            tabs.addView(botonPestana, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        Ui.item(root, tabs)
        // The view only renders generated HTML, so scripts and file and content access are turned
        // off.
        web.settings.javaScriptEnabled = false
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // Height 0 with weight 1 lets the report take whatever vertical space the other rows
        // leave.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val acciones = Ui.row(activity)
        acciones.addView(Ui.button(activity, "Exportar HTML completo") { compartir() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        acciones.addView(Ui.button(activity, "Imprimir", true) { imprimir() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        Ui.item(root, acciones)
        Ui.item(root, Ui.button(activity, "Volver", true) { dialog.dismiss() })
        dialog.setContentView(root)
        dialog.show()
        // The window size is set after show so that the dialog fills the screen.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        PantallaSegura.dialogo(dialog)
        // With inicio = true, the range is reset to the month of the repository's date before
        // querying.
        cargar(inicio = true)
    }

    /**
     * The picker opens on the bound being edited. DatePickerDialog months are 0-based, hence the
     * -1 here and the +1 when reading. Picking a date only relabels the buttons; the new range is
     * used on the next load.
     */
    private fun fecha(esDesde: Boolean) {
        if (busy) return
        val base = if (esDesde) desde else hasta
        DatePickerDialog(activity, { _, year, month, day ->
            if (esDesde) desde = LocalDate.of(year, month + 1, day) else hasta = LocalDate.of(year, month + 1, day)
            etiquetas()
        }, base.year, base.monthValue - 1, base.dayOfMonth).show()
    }

    private fun etiquetas() {
        botonDesde.text = "Desde · ${desde.format(formato)}"
        botonHasta.text = "Hasta · ${hasta.format(formato)}"
    }

    /**
     * Presets set both bounds and reload right away, except "Rangos", which opens a list of
     * further presets.
     */
    private fun rango(accion: String) {
        if (busy) return
        when (accion) {
            "Hoy" -> { desde = hoy; hasta = hoy; etiquetas(); cargar() }
            "Mes" -> {
                desde = hoy.withDayOfMonth(1)
                hasta = hoy.withDayOfMonth(hoy.lengthOfMonth())
                etiquetas(); cargar()
            }
            "Trimestre" -> {
                // The quarter start month is ((month-1)/3)*3+1: month 8 gives (7/3)*3+1 = 7, so
                // the range runs from July 1 to September 30.
                desde = LocalDate.of(hoy.year, ((hoy.monthValue - 1) / 3) * 3 + 1, 1)
                hasta = desde.plusMonths(3).minusDays(1)
                etiquetas(); cargar()
            }
            else -> DialogoTarjetas(activity).setTitle("Rango de fechas").let { dialogo ->
                dialogo.opcionesTarjetas(
                    arrayOf("Este mes", "Mes anterior", "Trimestre actual", "Trimestre anterior", "Este año", "Todo el historial"),
                ) { _, opcion ->
                    when (opcion) {
                        // Options 0 and 2 reuse the "Mes" and "Trimestre" branches of rango.
                        0 -> rango("Mes")
                        1 -> {
                            // Previous month: in January this gives December 1 to December 31 of
                            // the year before.
                            val inicio = hoy.withDayOfMonth(1).minusMonths(1)
                            desde = inicio
                            hasta = inicio.plusMonths(1).minusDays(1)
                            etiquetas(); cargar()
                        }
                        2 -> rango("Trimestre")
                        3 -> {
                            // Previous quarter: in February the quarter start is January 1, and
                            // three months earlier gives October 1 to December 31 of the year
                            // before.
                            val inicio = LocalDate.of(hoy.year, ((hoy.monthValue - 1) / 3) * 3 + 1, 1).minusMonths(3)
                            desde = inicio
                            hasta = inicio.plusMonths(3).minusDays(1)
                            etiquetas(); cargar()
                        }
                        4, 5 -> {
                            val inicio = if (opcion == 4) {
                                hoy.withDayOfYear(1)
                            } else {
                                // Todo el historial arranca en la fecha de la fila FONDO, o en 2000 si no hay una válida
                                datos?.filas?.firstOrNull { it["seccion"] == "FONDO" }?.get("detalle")
                                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                                    ?: LocalDate.of(2000, 1, 1)
                            }
                            // Both this-year and full-history end at hoy.
                            desde = inicio
                            hasta = hoy
                            etiquetas(); cargar()
                        }
                    }
                }.show()
            }
        }
    }

    /**
     * Runs the query on the IO dispatcher inside the activity's lifecycleScope, so the coroutine
     * is cancelled when the activity is destroyed.
     */
    private fun cargar(inicio: Boolean = false) {
        if (busy) return
        busy = true; botonDesde.isEnabled = false; botonHasta.isEnabled = false
        activity.lifecycleScope.launch {
            try {
                val nuevos = withContext(Dispatchers.IO) {
                    // hoy, and on the first load the range, are recomputed inside the IO block
                    // before the query.
                    hoy = repo.hoy()
                    if (inicio) { desde = hoy.withDayOfMonth(1); hasta = hoy.withDayOfMonth(hoy.lengthOfMonth()) }
                    repo.transparenciaCoto(coto, desde, hasta)
                }
                // If the dialog was closed during the query, the result is dropped without
                // touching datos or the views.
                if (!dialog.isShowing) return@launch
                datos = nuevos
                filtros.visibility = View.GONE
                etiquetas(); pintar()
            } catch (e: CancellationException) {
                // A screen destroyed mid-query gets no error dialog.
                throw e
            } catch (e: Exception) {
                // Any other failure shows its message, or a generic text when the message is null;
                // datos keeps its previous value.
                DialogoTarjetas(activity).setTitle("Contabilidad del coto")
                    .setMessage(e.message ?: "No se pudo consultar el reporte.")
                    .setPositiveButton("Entendido", null).show()
            } finally {
                // Runs on success, failure and cancellation, so the date buttons never stay
                // disabled.
                busy = false; botonDesde.isEnabled = true; botonHasta.isEnabled = true
            }
        }
    }

    /**
     * Returns an empty string when nothing has loaded yet, and compartir and imprimir treat that
     * as a no-op.
     */
    private fun html(completo: Boolean): String {
        val actualDatos = datos ?: return ""
        return TransparenciaCoto.html(
            actualDatos.nombre, actualDatos.desde, actualDatos.hasta,
            if (completo) -1 else tab, actualDatos.filas, actualDatos.meses,
        )
    }

    private fun pintar() {
        if (datos == null) return
        pestanas.forEachIndexed { index, botonPestana ->
            botonPestana.setTextColor(if (index == tab) Color.WHITE else Ui.green)
            // The selected tab gets a green fill with white text; the others get white with green
            // text.
            botonPestana.background = Ui.shape(if (index == tab) Ui.green else Color.WHITE, 14f, Ui.line)
        }
        web.loadDataWithBaseURL("about:blank", html(false), "text/html", "UTF-8", null)
    }

    private fun compartir() {
        val contenido = html(true)
        if (contenido.isEmpty()) return
        // The file goes in a cache subfolder and is named after the loaded range, so exporting the
        // same range again overwrites it.
        val carpeta = File(activity.cacheDir, "invitaciones_compartidas").apply { mkdirs() }
        // datos is non-null here, because the empty check above returns whenever it is null.
        val actualDatos = datos!!
        val archivo = File(carpeta, "Contabilidad-coto-${actualDatos.desde}-${actualDatos.hasta}.html")
        archivo.writeText(contenido, Charsets.UTF_8)
        // The authority must match the FileProvider registered for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.invitaciones", archivo)
        val envio = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData together with the read grant flag lets the receiving app open the content
            // URI.
            clipData = ClipData.newRawUri("Contabilidad del coto", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(envio, "Compartir reporte completo"))
    }

    /**
     * Uses a separate WebView holding the full report and starts the print job only in
     * onPageFinished, because the print adapter needs the page already loaded.
     */
    private fun imprimir() {
        val contenido = html(true)
        if (contenido.isEmpty()) return
        val vista = WebView(activity)
        // Se conserva la referencia para que la vista no se libere antes de terminar de cargar;
        // al imprimir, el adaptador la retiene y se suelta de la lista.
        impresiones += vista
        vista.settings.javaScriptEnabled = false
        vista.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) {
                (activity.getSystemService(Context.PRINT_SERVICE) as PrintManager)
                    .print("Contabilidad del coto", v.createPrintDocumentAdapter("Contabilidad del coto"), PrintAttributes.Builder().build())
                impresiones -= v
            }
        }
        vista.loadDataWithBaseURL("about:blank", contenido, "text/html", "UTF-8", null)
    }
}
