/*
 * Shows the owner's account statement in a full-screen dialog: cargar asks repo.estadoCuenta for
 * this coto and user, then rebuilds the list as one summary card followed by one card per month.
 * Amounts come as loose values in each month's map and are formatted by pesos. Each folio in a
 * month becomes a button that passes the folio and that month's owner to the recibo callback.
 * "Actualizar" calls cargar again.
 */
package mx.com.belvera.app

import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import java.math.BigDecimal
import java.util.Locale
import mx.com.belvera.app.Ui.item
import mx.com.belvera.shared.Usuario

/** Estado de cuenta del propietario por mes, con su saldo pendiente y a favor, y los folios de sus recibos. */
class PantallaCuentaCoto(
    private val activity: ComponentActivity,
    private val repo: CotoRepository,
    private val coto: Long,
    private val usuario: Usuario,
    private val recibo: (folio: String, propietario: String) -> Unit,
) {
    private val dialogo = Dialog(activity)
    private val lista = Ui.col(activity)
    /**
     * Called as tarea(waiting message, action, callback); both loading and "Actualizar" go through
     * it.
     */
    private val tarea = TareaPantalla(activity, dialogo, "Estado de cuenta")

    /**
     * Formats any value as pesos with grouping and two decimals: "1234.5" becomes "$1,234.50".
     * Text that is not numeric is shown unchanged, and null becomes "null".
     */
    private fun pesos(v: Any?) = v.toString().toBigDecimalOrNull()?.let { "$" + "%,.2f".format(Locale.US, it) } ?: v.toString()

    fun mostrar() {
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = Ui.col(activity).apply { setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg) }
        root.item(Ui.text(activity, "Estado de cuenta", 24f, Ui.dark, true), 0)
        root.item(Ui.button(activity, "Actualizar", true) { cargar() })
        root.item(Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        root.addView(ScrollView(activity).also { it.addView(lista) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialogo.setContentView(root); dialogo.show(); dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        PantallaSegura.dialogo(dialogo)
        cargar()
    }

    /**
     * Each load clears the list first, so refreshing does not duplicate the cards.
     */
    private fun cargar() = tarea("Consultando tu estado de cuenta…", { repo.estadoCuenta(coto, usuario) }) { cuenta ->
        lista.removeAllViews()
        val resumen = Ui.card(activity)
        // The pending balance is the sum of all months' "Saldo" values, with unreadable ones
        // counted as zero: "100.00" and "50.5" give $150.50.
        val pendiente = cuenta.meses.sumOf { it["Saldo"].toString().toBigDecimalOrNull() ?: BigDecimal.ZERO }
        resumen.item(Ui.text(activity, "Saldo pendiente: ${pesos(pendiente)}", 20f, Ui.dark, true), 0)
        resumen.item(Ui.text(activity, "Saldo a favor: ${pesos(cuenta.saldoFavor)}", 17f, Ui.green, true))
        lista.item(resumen)
        if (cuenta.meses.isEmpty()) lista.item(Ui.text(activity, "No hay cuotas registradas."))
        cuenta.meses.forEach { m ->
            val tarjeta = Ui.card(activity)
            tarjeta.item(Ui.text(activity, "${m["Mes"]} · CASA ${m["Casa"]}", 19f, Ui.dark, true), 0)
            tarjeta.item(Ui.text(activity, "Cuota ${pesos(m["Cuota"])} · Recargos ${pesos(m["Recargos"])} · Descuento ${pesos(m["Descuento"])}"))
            tarjeta.item(Ui.text(activity, "Abonado ${pesos(m["Abono"])} · Saldo ${pesos(m["Saldo"])}", 17f, Ui.ink, true))
            // "FolioUnico" can hold several comma-separated folios; "A12, B7," gives two buttons,
            // A12 and B7, and blanks are dropped.
            m["FolioUnico"].toString().split(",").map(String::trim).filter(String::isNotEmpty).forEach { folio ->
                tarjeta.item(Ui.button(activity, "Recibo $folio", true) { recibo(folio, m["Propietario"].toString()) })
            }
            lista.item(tarjeta)
        }
    }
}
