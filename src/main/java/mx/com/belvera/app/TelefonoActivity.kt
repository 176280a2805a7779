package mx.com.belvera.app

import androidx.activity.ComponentActivity

/**
 * La pantalla de la llamada. Por ahora sólo lo que piden las pantallas que ya compilan (la clase, actual y
 * finalizar); la llamada misma (su página, la señalización y los miembros de sus funciones de extensión)
 * la completa el trabajo de llamadas.
 */
class TelefonoActivity : ComponentActivity() {
    fun finalizar(estado: String, mensaje: String) = runOnUiThread { finish() }

    companion object { @Volatile var actual: TelefonoActivity? = null }
}
