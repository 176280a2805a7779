/*
 * Open IllegalStateException subtype that only carries the given message text.
 */
package mx.com.belvera.app

open class AccesoCotoSuspendido(mensaje: String) : IllegalStateException(mensaje)
