package mx.com.belvera.app

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** Procesa los mensajes de la web de uno en uno. */
fun TelefonoActivity.enviarMensajeSincronizado(texto: String) = lifecycleScope.launch {
    // Each call launches its own coroutine; the lock keeps two mensaje calls from overlapping.
    mensajes.withLock { mensaje(texto) }
}
