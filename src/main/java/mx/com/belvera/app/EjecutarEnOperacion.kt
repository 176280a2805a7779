package mx.com.belvera.app

/**
 * Ejecuta [block] dentro de una operación del gestor del servidor.
 */
suspend fun <T> MainActivity.ejecutarEnOperacion(block: () -> T): T =
    manager.enOperacion { block() }
