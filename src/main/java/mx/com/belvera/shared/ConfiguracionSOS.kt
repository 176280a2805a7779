/*
 * Limits the SOS setting to 2 through 4 seconds, otherwise 4.
 */
package mx.com.belvera.shared

object ConfiguracionSOS {
    const val PREDETERMINADO = 4
    fun segundos(valor: Int): Int = if (valor in 2..4) valor else PREDETERMINADO
}
