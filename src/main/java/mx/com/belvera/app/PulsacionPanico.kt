package mx.com.belvera.app

import mx.com.belvera.shared.ConfiguracionSOS
import mx.com.belvera.shared.PulsacionSOS

/** Adaptador Android sobre la regla compartida de la pulsación larga del SOS. */
class PulsacionPanico(
    segundos: Int = ConfiguracionSOS.PREDETERMINADO
) {
    /**
     * Each method forwards unchanged to the shared rule, and segundos defaults to 4.
     */
    private val regla = PulsacionSOS(segundos)

    fun iniciar(ahora: Long) = regla.iniciar(ahora)
    fun cancelar() = regla.cancelar()
    fun avance(ahora: Long): Float = regla.avance(ahora)
    fun completar(ahora: Long): Boolean = regla.completar(ahora)
}
