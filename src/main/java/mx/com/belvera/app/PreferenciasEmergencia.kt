/*
 * Lets the account opt in or out of emergency participation through a card dialog. The current
 * flag is read from EmergenciasRepo on the IO dispatcher, and the dialog preselects the matching
 * card. A choice is posted back through the same repo, then alCambiar runs. Both steps run in the
 * activity's lifecycleScope. A load failure shows a toast, and a save failure shows a dialog with
 * the error message.
 */
package mx.com.belvera.app

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Encuesta global de participación: activa o limita SOS, alarmas y chat. */
object PreferenciasEmergencia {

    fun mostrar(a: ComponentActivity, coto: Long, alCambiar: () -> Unit) {
        a.lifecycleScope.launch {
            try {
                val repo = EmergenciasRepo.desde(a, coto)
                // The dialog is built only after this read returns. If inicio() throws or has no
                // "participa", the outer catch shows a toast and no dialog appears.
                val participa = withContext(Dispatchers.IO) {
                    repo.inicio().getBoolean("participa")
                }
                val opciones = arrayOf(
                    "Participar y mostrar SOS",
                    "No participar y ocultar SOS"
                )
                DialogoTarjetas(a)
                    .setTitle("Participar en emergencias")
                    .setMessage(
                        "Esta preferencia corresponde a tu cuenta. Al desactivarla se oculta SOS y no recibes alarmas ni participas en el chat. Los avisos generales continúan."
                    )
                    .opcionesTarjetas(opciones, if (participa) 0 else 1) { _, idx ->
                        a.lifecycleScope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    val body = JSONObject().put(
                                        "participa",
                                        idx == 0
                                    )
                                    // Sends {"participa": true} when the first card was picked,
                                    // false otherwise.
                                    repo.call(
                                        "preferencia",
                                        body
                                    )
                                }
                                Toast.makeText(a, "Preferencia guardada.", Toast.LENGTH_LONG)
                                    .show()
                                // Runs only after the save call returns without throwing, so the
                                // caller refreshes only on a saved change.
                                alCambiar()
                            } catch (error: Exception) {
                                DialogoTarjetas(a)
                                    .setTitle("Emergencias")
                                    .setMessage(error.message)
                                    .setPositiveButton("Entendido", null)
                                    .show()
                            }
                        }
                    }
                    .setNegativeButton("Volver", null)
                    .show()
            } catch (error: Exception) {
                Toast.makeText(a, error.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
