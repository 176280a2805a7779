/*
 * Query result holding rows as string-keyed maps and an optional error.
 */
package mx.com.belvera.app

data class ResultadoConsultaMovil(
    val datos: List<Map<String, Any?>> = emptyList(),
    val error: SqlErrorMovil? = null
)
