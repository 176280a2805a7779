/*
 * Execution result with row count, insert id and optional error, defaulting to zero.
 */
package mx.com.belvera.app

data class ResultadoEjecucionMovil(
    val filas: Int = 0,
    val insertID: Long = 0L,
    val error: SqlErrorMovil? = null
)
