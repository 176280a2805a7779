/*
 * Holds one reservation's data; inicio and fin default to 0 and 1440.
 */
package mx.com.belvera.shared

data class Reserva(
    val id: Long,
    val area: Long,
    val fecha: String,
    val cliente: String,
    val estado: String,
    val idCliente: Long,
    val inicio: Int = 0,
    val fin: Int = 1440,
    val porHoras: Boolean = false
)
