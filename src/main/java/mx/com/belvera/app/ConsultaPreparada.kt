/*
 * Pairs SQL text that uses %s markers with its ordered values.
 */
package mx.com.belvera.app

data class ConsultaPreparada(val sql: String, val parametros: List<Any?>)
