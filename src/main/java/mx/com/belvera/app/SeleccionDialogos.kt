package mx.com.belvera.app

import android.app.AlertDialog
import android.widget.LinearLayout
import java.util.WeakHashMap

/** Conecta el panel visual del diálogo con su instancia de AlertDialog. */
internal object SeleccionDialogos {
    /**
     * Weak keys let a builder be collected without its panel lingering here.
     */
    val paneles = WeakHashMap<AlertDialog.Builder, LinearLayout>()

    fun registrar(b: AlertDialog.Builder, p: LinearLayout) {
        paneles[b] = p
    }

    fun asociar(b: AlertDialog.Builder, d: AlertDialog) {
        // Removing the entry hands the dialog to the panel tag that card clicks read.
        paneles.remove(b)?.tag = d
    }
}
