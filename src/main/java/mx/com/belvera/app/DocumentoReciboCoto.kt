/*
 * Carries receipt HTML, its origin and an optional notice, empty by default.
 */
package mx.com.belvera.app

data class DocumentoReciboCoto(val html: String, val origen: String, val aviso: String = "")
