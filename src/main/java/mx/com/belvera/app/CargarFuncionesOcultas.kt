package mx.com.belvera.app

/** Funciones ocultas del coto [coto]; un fallo queda en el [Result]. */
suspend fun CotoRepository.cargarFuncionesOcultas(coto: Long?): Result<List<String>> =
    runCatching { funcionesOcultas(coto) }
