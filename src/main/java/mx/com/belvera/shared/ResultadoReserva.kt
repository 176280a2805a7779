/*
 * Pairs a reservation id with its Boolean nueva flag.
 */
package mx.com.belvera.shared

data class ResultadoReserva(val id: Long, val nueva: Boolean)
