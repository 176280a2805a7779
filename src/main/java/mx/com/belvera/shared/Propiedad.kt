/*
 * Carries a property's id, owning client, name and optional house number.
 */
package mx.com.belvera.shared

data class Propiedad(val id: Long, val cliente: Long, val nombre: String, val numeroCasa: String = "")
