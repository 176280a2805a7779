/*
 * Activates an emergency for a house on a background thread, opens the emergency screen for the
 * record that comes back without sound, and shows any failure in a dialog.
 */
package mx.com.belvera.app

import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun activarEmergencia(
    activity: ComponentActivity,
    coto: Long,
    enviando: Ref.BooleanRef,
    fila: LinearLayout,
    repo: EmergenciasRepo,
    casa: Long
) {
    try {
        // The IO dispatcher keeps the blocking call off the main thread, and the returned object
        // must carry an "id" string or the open step throws.
        val nueva = withContext(Dispatchers.IO) { repo.activar(casa) }
        EmergenciaActivity.abrir(activity, coto, nueva.getString("id"), sonar = false)
    } catch (e: Exception) {
        DialogoTarjetas(activity).setTitle("Emergencia").setMessage(e.message).setPositiveButton("Entendido", null).show()
    } finally {
        // Always re-enable the panic buttons in the row
        enviando.element = false
        // The safe cast skips any child that is not a BotonPanico.
        for (i in 0 until fila.childCount) (fila.getChildAt(i) as? BotonPanico)?.enviando = false
    }
}
