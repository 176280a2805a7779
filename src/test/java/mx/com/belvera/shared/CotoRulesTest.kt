/*
 * Checks the Android-free rules in CotoRules. Invalid input raises IllegalArgumentException whose
 * message is the accented Spanish user text, read through mensaje. The other checks cover calendar
 * validity and which reservation status changes are allowed.
 */
package mx.com.belvera.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CotoRulesTest {
    /**
     * assertThrows fails the test when no exception is raised.
     */
    private fun mensaje(bloque: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { bloque() }.message

    @Test
    fun mensajesLleganConAcentos() {
        // 81 characters is one over the 80 named in the message.
        assertEquals("Escribe tu clave de acceso (máximo 80 caracteres).", mensaje { CotoRules.validarAcceso("Ana", "x".repeat(81)) })
        assertEquals("Selecciona una fecha válida.", mensaje { CotoRules.validarFecha("2026-2-01") })
        // A name made only of spaces counts as empty.
        assertEquals("Escribe el nombre de tu usuario.", mensaje { CotoRules.validarAcceso("  ", "1") })
    }

    @Test
    fun fechasRespetanMesesYBisiestos() {
        // A leap day is accepted in a year divisible by 4. It is refused in a century year not
        // divisible by 400 and in a common year; day 31 is refused in a 30-day month.
        CotoRules.validarFecha("2028-02-29")
        assertEquals("Selecciona una fecha válida.", mensaje { CotoRules.validarFecha("2100-02-29") })
        assertEquals("Selecciona una fecha válida.", mensaje { CotoRules.validarFecha("2027-02-29") })
        assertEquals("Selecciona una fecha válida.", mensaje { CotoRules.validarFecha("2027-04-31") })
    }

    @Test
    fun transicionesDeReserva() {
        assertTrue(CotoRules.transicion("PENDIENTE", "CANCELADA", "2026-12-20", "2026-12-16"))
        assertTrue(CotoRules.transicion("CONFIRMADA", "FINALIZADA", "2026-12-16", "2026-12-16"))
        // Finalizing from CONFIRMADA is allowed when the third argument equals the fourth and
        // refused when the third is a day later.
        assertFalse(CotoRules.transicion("CONFIRMADA", "FINALIZADA", "2026-12-17", "2026-12-16"))
        assertFalse(CotoRules.transicion("CANCELADA", "CONFIRMADA", "2026-12-17", "2026-12-16"))
        assertTrue(CotoRules.bloquea("FINALIZADA"))
        assertFalse(CotoRules.bloquea("CANCELADA"))
    }
}
