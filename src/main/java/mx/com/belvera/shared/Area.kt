/*
 * Holds one common area's settings.
 */
package mx.com.belvera.shared

data class Area(val id: Long, val nombre: String, val porHoras: Boolean = false, val diasAnticipacion: Int = 30)
