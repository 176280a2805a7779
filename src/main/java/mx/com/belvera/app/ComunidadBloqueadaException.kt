/*
 * Marks a blocked community as a kind of suspended coto access.
 */
package mx.com.belvera.app

class ComunidadBloqueadaException(mensaje:String): AccesoCotoSuspendido(mensaje)
