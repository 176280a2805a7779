/*
 * Asks the repository to withdraw an event's notice, then reloads the start data and redraws the
 * block; any error along the way becomes a long toast.
 */
package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

suspend fun retirarAvisoYRepintar(
    activity: ComponentActivity,
    repo: EmergenciasRepo,
    evento: JSONObject,
    enviando: Ref.BooleanRef,
    bloque: LinearLayout,
    usuario: Usuario,
    preferences: SharedPreferences,
    movil: ConexionMovil,
    coto: Long
) {
    try {
        withContext(Dispatchers.IO) {
            // A missing "id" in the event makes getString throw, which ends in the toast before
            // any call is made.
            repo.call("retirar", JSONObject().put("id", evento.getString("id")))
        }
        // The reload runs only after the withdrawal succeeds, so a failed withdrawal leaves the
        // block undrawn again.
        val inicio = withContext(Dispatchers.IO) { repo.inicio() }
        EmergenciasInicio.montarPintar(enviando, bloque, activity, usuario, preferences, movil, coto, repo, inicio)
    } catch (e: Exception) {
        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
    }
}
