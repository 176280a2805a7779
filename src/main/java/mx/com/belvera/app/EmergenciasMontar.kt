/*
 * Polls the repository's inicio off the main thread and repaints bloque through
 * EmergenciasInicio.montarPintar, replacing the panel with a connection message on failure. After
 * each pass it waits 20 seconds and stops once bloque is detached. While the activity lacks window
 * focus it keeps waiting in 2-second steps.
 */
package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Usuario

/** Carga el inicio y pinta el panel; reintenta cada 20 s mientras la vista viva. */
internal suspend fun CoroutineScope.emergenciasMontar(
    activity: ComponentActivity,
    bloque: LinearLayout,
    repo: EmergenciasRepo,
    enviando: Ref.BooleanRef,
    usuario: Usuario,
    prefs: SharedPreferences,
    cfg: ConexionMovil,
    coto: Long,
) {
    while (isActive) {
        try {
            val inicio = withContext(Dispatchers.IO) { repo.inicio() }
            if (!activity.isFinishing) {
                EmergenciasInicio.montarPintar(
                    enviando, bloque, activity, usuario, prefs, cfg, coto, repo, inicio,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This clears the previous panel so only the error message remains.
            bloque.removeAllViews()
            Ui.item(
                bloque,
                Ui.text(
                    activity,
                    "No se pudo consultar emergencias y avisos. Revisa tu conexión.",
                    13f,
                    Ui.muted,
                ),
                top = 4,
            )
        }
        delay(20_000)
        // Attachment is checked only after the wait, so the first pass always runs.
        if (!bloque.isAttachedToWindow) return
        // For example, if focus returns 7 s into the pause, the next fetch starts at the following
        // 2-second check.
        while (isActive && !activity.hasWindowFocus()) delay(2_000)
    }
}
