/*
 * Checks LicenciaComunidad.validar. It returns its second argument as a Long for exactly one
 * community that is unblocked and unexpired, and otherwise throws an IllegalArgumentException.
 * rechazo varies only the count, the blocked flag and the expiry.
 */
package mx.com.belvera.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LicenciaComunidadTest {
    private fun rechazo(cantidad: Int, bloqueado: String, vence: String) =
        assertThrows(IllegalArgumentException::class.java) {
            LicenciaComunidad.validar(cantidad, 7, bloqueado, vence, "2026-12-16")
        }.message!!

    @Test
    fun aceptaUnaComunidadVigenteYRechazaCadaFalla() {
        // An expiry equal to the comparison date is still accepted.
        assertEquals(7L, LicenciaComunidad.validar(1, 7, "0", "2026-12-16", "2026-12-16"))
        assert(rechazo(2, "0", "2027-01-01").contains("una sola comunidad"))
        assert(rechazo(1, "1", "2027-01-01").contains("bloqueado"))
        assert(rechazo(1, "0", "").contains("actualizar el host"))
        assert(rechazo(1, "0", "2026-12-15").contains("vencida"))
    }
}
