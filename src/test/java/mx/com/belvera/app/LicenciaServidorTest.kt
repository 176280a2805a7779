/*
 * Checks the messages that ServidorMovilManager.iniciar gives for each licence row that fails: no
 * row or two rows, a blocked flag or a NULL flag, a past date, and a database whose generales
 * table lacks the licence columns. Each test writes rows through db, and limpiar empties generales
 * after every test, so no row carries over into the next test.
 */
package mx.com.belvera.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ServidorMovilManager.iniciar refuses every community database whose licence row does not pass. */
class LicenciaServidorTest {
    /**
     * Shared connection to the test database. The rows written here are the ones iniciar reads
     * through the connection from BaseDePrueba.conexion().
     */
    private val db = BaseDePrueba.sql()

    @After
    fun limpiar() { db.execute("DELETE FROM generales", emptyList()) }

    /**
     * Makes one start attempt on a new manager and asserts the whole refusal: iniciar returns
     * false, the manager is not left started, and the recorded block is a
     * ComunidadBloqueadaException. It returns the user-facing text that the callers then match.
     */
    private fun rechazo(cfg: ConexionMovil = BaseDePrueba.conexion()): String {
        val manager = ServidorMovilManager()
        assertFalse(manager.iniciar(cfg))
        assertFalse(manager.estaIniciado)
        assertTrue(manager.ultimoBloqueo is ComunidadBloqueadaException)
        return manager.ultimoError!!
    }

    /**
     * bloqueado is an Int? so that a row can also be stored with NULL in the flag.
     */
    private fun fila(bloqueado: Int?, vence: String) =
        db.execute("INSERT INTO generales(empresa,bloqueado_apk_cotos,licencia_apk_cotos_hasta) VALUES('Prueba',%s,%s)", listOf(bloqueado, vence))

    @Test
    fun sinFilaODosFilasSeRechaza() {
        assertTrue(rechazo().startsWith("La conexión debe corresponder a una sola comunidad"))
        // Two rows fail just as no row does, because the connection must map to exactly one
        // community.
        fila(0, "2099-12-31"); fila(0, "2099-12-31")
        assertTrue(rechazo().startsWith("La conexión debe corresponder a una sola comunidad"))
    }

    @Test
    fun bloqueadaSeRechaza() {
        fila(1, "2099-12-31")
        assertEquals("El servicio de tu comunidad está bloqueado. La administración debe revisar la licencia general de la PC.", rechazo())
        // A NULL flag is treated as blocked, not as free.
        db.execute("UPDATE generales SET bloqueado_apk_cotos=NULL", emptyList())
        assertTrue(rechazo().startsWith("El servicio de tu comunidad está bloqueado"))
    }

    @Test
    fun vencidaSeRechaza() {
        // With the flag at 0 and a past date, the expiry message appears instead of the block
        // message.
        fila(0, "2020-01-01")
        assertEquals("La licencia general de tu comunidad está vencida. Solicita su renovación a la administración.", rechazo())
    }

    @Test
    fun baseSinColumnasDeLicenciaSeBloqueaTambienPorJdbc() {
        // The ed25519 user makes the app fall back to JDBC, whose messages do not carry the error number.
        val cfg = BaseDePrueba.conexion().let { it.copy(usuario = it.usuario + "_ed", baseDatos = it.baseDatos + "_sin_licencia") }
        // A separate schema gets a generales table with only an id, so the licence columns are
        // absent. The finally block drops it even when the assertion fails.
        db.execute("CREATE DATABASE IF NOT EXISTS ${cfg.baseDatos}", emptyList())
        try {
            db.execute("CREATE TABLE ${cfg.baseDatos}.generales(id INT)", emptyList())
            assertTrue(rechazo(cfg).startsWith("La administración debe actualizar la estructura de la base"))
        } finally {
            db.execute("DROP DATABASE ${cfg.baseDatos}", emptyList())
        }
    }
}
