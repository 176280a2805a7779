/*
 * Runs enviarPublicacion on Dispatchers.IO, then dismisses the dialog and runs ok only if the call
 * returned. Any Exception, such as a null horas or a failed server check, re-enables the positive
 * button and shows its message in a long toast.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publicarYCerrar(
    dialog: AlertDialog,
    ok: () -> Unit,
    activity: ComponentActivity,
    repo: EmergenciasRepo,
    id: String,
    titulo: EditText,
    detalle: EditText,
    horas: Int?,
) {
    try {
        withContext(Dispatchers.IO) {
            enviarPublicacion(repo, id, titulo, detalle, horas)
        }
        dialog.dismiss()
        ok()
    } catch (e: Exception) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
    }
}
