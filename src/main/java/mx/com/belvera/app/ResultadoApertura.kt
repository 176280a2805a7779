/*
 * Holds the id, state and detail text of one opening result.
 */
package mx.com.belvera.app

data class ResultadoApertura(val id: String, val estado: String, val detalle: String)
