/*
 * Fetches the emergency history off the main thread, keeps only entries matching the activas flag,
 * and lists them in a card dialog whose selection opens that emergency. An empty server list and
 * an empty filtered list each end in their own toast.
 */
package mx.com.belvera.app

import android.widget.Toast
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Historial de emergencias (o su archivo según [activas]). */
internal suspend fun emergenciasHistorial(
    activity: ComponentActivity,
    activas: Boolean?,
    repo: EmergenciasRepo,
) {
    // Any failure, including a response without "emergencias", ends in a toast showing the
    // exception message; cancellation is passed on.
    try {
        val arr = withContext(Dispatchers.IO) {
            repo.historial().getJSONArray("emergencias")
        }
        // This is checked before filtering, so an empty server response gets a different message
        // from a filter that removes everything.
        if (arr.length() == 0) {
            Toast.makeText(activity, "Sin emergencias para consultar.", Toast.LENGTH_LONG).show()
            return
        }
        val lista = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { activas == null || (it.optString("estado") == "ABIERTA") == activas }
        if (lista.isEmpty()) {
            // Only reachable with non-null activas, since a null filter keeps every entry of a
            // non-empty array.
            Toast.makeText(
                activity,
                if (activas == true) "No hay emergencias activas." else "No hay emergencias archivadas para consultar.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        // Labels are built in lista order, so the tapped index i addresses the same entry.
        DialogoTarjetas(activity)
            .setTitle("Emergencias y archivo")
            .opcionesTarjetas(lista.map {
                // A SISTEMA closure replaces the shown estado.
                val estado = if (it.optString("cierre_tipo") == "SISTEMA") "ARCHIVADA POR TIEMPO"
                else it.optString("estado")
                "Casa ${it.optString("casa")} \u00b7 $estado\n" +
                    EmergenciasHora.local(it.optString("creada_utc"))
            }.toTypedArray()) { _, i ->
                EmergenciaActivity.abrir(activity, repo.coto, lista[i].getString("id"))
            }.show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
    }
}
