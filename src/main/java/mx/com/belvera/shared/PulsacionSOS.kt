/*
 * Runs a hold-to-trigger timer: iniciar stores a start time, avance reports progress from 0 to 1,
 * and completar returns true once the configured seconds pass. Times must be in milliseconds to
 * match duracion.
 */
package mx.com.belvera.shared

class PulsacionSOS(segundos: Int = ConfiguracionSOS.PREDETERMINADO) {
    private val duracion = ConfiguracionSOS.segundos(segundos) * 1_000L
    private var inicio: Long? = null

    fun iniciar(ahora: Long) {
        inicio = ahora
    }

    fun cancelar() {
        inicio = null
    }

    fun avance(ahora: Long): Float {
        val i = inicio ?: return 0f
        return ((ahora - i).toFloat() / duracion.toFloat()).coerceIn(0f, 1f)
    }

    fun completar(ahora: Long): Boolean {
        val i = inicio ?: return false
        // Completing clears inicio, so each start yields true at most once.
        if (ahora - i < duracion) return false
        inicio = null
        return true
    }
}
