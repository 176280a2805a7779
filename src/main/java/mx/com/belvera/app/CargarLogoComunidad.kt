package mx.com.belvera.app

import android.graphics.Bitmap

/** Logo de la comunidad [id], o `null` si la carga falla. */
suspend fun CotoRepository.cargarLogoComunidad(id: Long?): Bitmap? =
    runCatching { logoComunidad(id) }.getOrNull()
