package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.item

/**
 * Runs accion on IO behind a progress dialog, for the screen shown in dialogo; ignored while another one runs.
 * fin runs only while that screen is open; it must post any new tarea. A failure is shown under titulo.
 */
class TareaPantalla(private val activity: ComponentActivity, private val dialogo: Dialog, private val titulo: String) {
    private var ocupado = false

    operator fun <T> invoke(texto: String, accion: () -> T, fin: (T) -> Unit) {
        if (ocupado) return
        ocupado = true
        val caja = Ui.col(activity).apply { item(Ui.text(activity, texto, 18f, Ui.dark, true)); item(ProgressBar(activity)) }
        val espera = AlertDialog.Builder(activity).setView(caja).setCancelable(false).create()
        espera.show()
        activity.lifecycleScope.launch {
            try {
                val salida = withContext(Dispatchers.IO) { accion() }
                if (dialogo.isShowing && !activity.isFinishing) fin(salida)
            } catch (e: Exception) {
                if (dialogo.isShowing && !activity.isFinishing) DialogoTarjetas(activity).setTitle(titulo)
                    .setMessage(e.mensaje()).setPositiveButton("Entendido", null).show()
            } finally {
                ocupado = false
                espera.dismiss()
            }
        }
    }
}
