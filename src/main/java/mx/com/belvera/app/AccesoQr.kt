/*
 * Immutable pairing of a numeric id with a display name.
 */
package mx.com.belvera.app

data class AccesoQr(
    val id: Long,
    val nombre: String
)
