/*
 * Immutable entry holding an id, emoji, title, description and a callback.
 */
package mx.com.belvera.app

data class AccesoInicio(
    val id: String,
    val emoji: String,
    val titulo: String,
    val descripcion: String,
    val accion: () -> Unit
)
