/*
 * Fetches a version catalog on a background coroutine. If the catalog lists a newer version for
 * this package, it shows a dialog whose button opens the APK link. The shared fields consultando
 * and dialogo allow only one check at a time and stop a second dialog while one is showing. Shared
 * preferences hold the last check time and the last announced version, which throttle automatic
 * checks. Manual checks skip both throttles and report results and failures with toasts.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Consulta el catálogo de versiones y ofrece descargar la APK más reciente de BelveRa. */
object ActualizacionCoto {
    /**
     * Set before the launch and cleared in finally, so a call made while a check is running
     * returns at once.
     */
    private var consultando = false
    private var dialogo: AlertDialog? = null

    fun comprobar(activity: ComponentActivity, manual: Boolean = false) {
        if (consultando) return

        val prefs = activity.getSharedPreferences("belvera_actualizaciones", Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        // Las consultas automáticas se hacen como máximo cada 6 horas.
        if (!manual && ahora - prefs.getLong("consulta", 0L) in 0..21_600_000L) return

        consultando = true

        activity.lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    // The changing t parameter gives each request a distinct URL, so a cached copy
                    // is not reused.
                    val url = "https://actualizaciones.example/descargas/version.json?t=${System.currentTimeMillis()}"
                    HttpJsonUrl().get(url, 10_000)
                }

                val instalada = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
                if (json.optString("package") != activity.packageName) {
                    throw IllegalArgumentException("El catálogo no corresponde a BelveRa.")
                }

                val nueva = json.getString("version")
                val apk = json.getString("apk")
                if (!VersionCoto.urlPermitida(apk)) throw IllegalArgumentException("La descarga no corresponde a BelveRa.")

                // Saved only after the package and link checks pass, so a failed or rejected fetch
                // does not start the 6-hour wait.
                prefs.edit().putLong("consulta", ahora).apply()

                if (VersionCoto.comparar(nueva, instalada) <= 0) {
                    if (manual) Toast.makeText(activity, "Ya tienes BelveRa $instalada, la versión más reciente.", Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Una versión ya avisada no se vuelve a anunciar automáticamente durante 24 horas.
                val versionAvisada = prefs.getString("avisada", "")
                // For example, an announcement 2 hours ago gives 7_200_000, which is in range, so
                // an automatic check stays silent.
                val ventanaAviso = ahora - prefs.getLong("aviso", 0L) in 0..86_400_000L
                if (!manual && versionAvisada == nueva && ventanaAviso) return@launch
                // The activity may have closed during the network call.
                if (activity.isFinishing || activity.isDestroyed || dialogo?.isShowing == true) return@launch

                val cambios = json.optString("changes")
                dialogo = DialogoTarjetas(activity)
                    .setTitle("Nueva versión de BelveRa: $nueva")
                    .setMessage("Instalada: $instalada\n\n${cambios.take(1800)}\n\nDescarga la APK y confirma su instalación en Android. Se conservan tu conexión y tus datos; no desinstales la app.")
                    .setPositiveButton("Descargar actualización") { _, _ ->
                        try {
                            // The catch covers, among other things, no installed app being able to
                            // open the link.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apk)))
                        } catch (e: Throwable) {
                            Toast.makeText(activity, "No se pudo abrir la descarga.", Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNegativeButton("Más tarde", null)
                    .create()
                dialogo?.show()
                // The dialog ends with its activity; forgetting it then lets a later activity prompt again.
                val mostrado = dialogo
                activity.lifecycle.addObserver(LifecycleEventObserver { _, evento -> if (evento == Lifecycle.Event.ON_DESTROY && dialogo === mostrado) dialogo = null })
                prefs.edit().putString("avisada", nueva).putLong("aviso", ahora).apply()
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a failed check.
                throw e
            } catch (e: Exception) {
                if (manual) Toast.makeText(activity, "No se pudo consultar la versión. Revisa Internet e inténtalo nuevamente.", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, early return, error and cancellation alike.
                consultando = false
            }
        }
    }
}
