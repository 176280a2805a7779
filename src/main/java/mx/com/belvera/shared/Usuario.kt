/*
 * Immutable record with generated equality, copy and default field values.
 */
package mx.com.belvera.shared

/**
 * An omitted titular takes this record's own id.
 */
data class Usuario(
    val id: Long,
    val nombre: String,
    val empresa: Long = 0,
    val nivel: Int = 3,
    val tipo: String = "TITULAR",
    val titular: Long = id,
    val propiedad: Long = 0
)
