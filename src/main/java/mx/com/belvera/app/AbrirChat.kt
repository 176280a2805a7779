package mx.com.belvera.app

import android.content.Intent
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Abre el chat de la llamada o, sin llamada, el del destino indicado en el intent. */
fun TelefonoActivity.abrirChat() = lifecycleScope.launch {
    try {
        // Runs on the IO dispatcher so the repository call stays off the main thread.
        val datos = withContext(Dispatchers.IO) { cargarDatosChat() }
        val (coto, casa, propia) = datos
        // A coto of 0 means the intent had none.
        require(coto > 0) { "Abre el chat desde el directorio." }
        startActivity(Intent(this@abrirChat, TelefonoChatActivity::class.java)
            .putExtra("coto", coto).putExtra("casa", casa).putExtra("casa_propia", propia))
    } catch (e: Exception) {
        // Any failure, including both errors above, becomes a toast instead of a crash.
        Toast.makeText(this@abrirChat, e.message, Toast.LENGTH_LONG).show()
    }
}
