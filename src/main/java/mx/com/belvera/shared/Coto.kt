/*
 * Holds one community's id and display name.
 */
package mx.com.belvera.shared

data class Coto(val id: Long, val nombre: String)
