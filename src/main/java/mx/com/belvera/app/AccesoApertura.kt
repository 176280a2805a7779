/*
 * Immutable value grouping a device id, door number and two strings.
 */
package mx.com.belvera.app

data class AccesoApertura(
    val equipoId: Long,
    val puerta: Int,
    val equipo: String,
    val nombre: String
)
