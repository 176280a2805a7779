/*
 * Loads the emergency start data on a background thread and, only when that succeeds, hands it to
 * EmergenciasInicio.montarPintar to build and draw the block.
 */
package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import mx.com.belvera.shared.Usuario

suspend fun cargarYPintarEmergencia(
    repo: EmergenciasRepo,
    enviando: Ref.BooleanRef,
    bloque: LinearLayout,
    activity: ComponentActivity,
    usuario: Usuario,
    preferences: SharedPreferences,
    movil: ConexionMovil,
    coto: Long
) {
    // runCatching turns any exception from the load into a failed result instead of letting it
    // escape.
    val inicio = runCatching { withContext(Dispatchers.IO) { repo.inicio() } }
    // A failed load returns quietly with no message, and the block is left as it was.
    if (inicio.isFailure) return
    EmergenciasInicio.montarPintar(
        enviando = enviando,
        bloque = bloque,
        activity = activity,
        usuario = usuario,
        preferences = preferences,
        movil = movil,
        coto = coto,
        repo = repo,
        inicio = inicio.getOrThrow()
    )
}
