/*
 * Drives ModuloSqlCloudMovil on a cloud-typed copy of the test connection: an insert, a read-back,
 * a delete in finally, and a refused query. It then starts ServidorMovilManager on that same
 * connection and expects the licence block. ActivacionServidor.canjear is checked with one code
 * that yields a connection and two codes it refuses.
 */
package mx.com.belvera.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The maker's HTTPS APIs through their replacements in stubs/ (started by stubs/iniciar.sh), under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class NubeYActivacionTest {
    private val local = BaseDePrueba.conexion()
    /**
     * The credentials and database are the same as in the local connection, with tipo and host
     * switched.
     */
    private val nube = local.copy(tipo = "NUBE", host = "nube-principal.example")

    @Test
    fun rutaNubeConsultaYEscribeEnLaBase() {
        val modulo = ModuloSqlCloudMovil(nube, HttpJsonUrl())
        // The value carries a quote and %Y, and DATE_FORMAT in the next query also uses %. The
        // round trip shows that parameters travel as data and are not spliced into the SQL text.
        val alta = modulo.ejecutar("INSERT INTO clientes(nombre,rfc) VALUES(%s,%s)", listOf("NUBE '%Y'", null))
        try {
            assertEquals(1, alta.filas)
            val fila = modulo.consultar("SELECT nombre,rfc,DATE_FORMAT(NOW(),'%Y') AS anio FROM clientes WHERE id=%s", listOf(alta.insertID)).single()
            // "NOMBRE" finds the lower-case column, so row lookup ignores case. The null rfc comes
            // back as null, and anio is only checked to have four characters.
            assertEquals(listOf("NUBE '%Y'", null, true), listOf(fila["NOMBRE"], fila["rfc"], fila["anio"].toString().length == 4))
        } finally {
            // The inserted row is removed even when an assertion above fails.
            modulo.ejecutar("DELETE FROM clientes WHERE id=%s", listOf(alta.insertID))
        }
        // A server error reaches the app as the API's refusal.
        val e = assertThrows(SqlMovilException::class.java) { modulo.consultar("SELECT nada FROM generales", emptyList()) }
        assertTrue(e.message!!.startsWith("La API no pudo completar"))
        // The manager takes the cloud route for a cloud host, and the licence still applies there.
        val manager = ServidorMovilManager()
        assertFalse(manager.iniciar(nube))
        assertTrue(manager.ultimoBloqueo is ComunidadBloqueadaException)
    }

    @Test
    fun codigoDeActivacionDaLaConexion() {
        val activacion = ActivacionServidor()
        // The exchanged connection equals the local test one, with only id and descripcion filled
        // in by the service.
        assertEquals(local.copy(id = "activacion-pruebas", descripcion = "Servidor de pruebas"), activacion.canjear("4815162342", "prueba"))
        // Both refused codes must fail with the same message prefix.
        listOf("1000000001", "0000000000").forEach { codigo ->
            val e = assertThrows(IllegalArgumentException::class.java) { activacion.canjear(codigo, "prueba") }
            assertTrue(e.message!!.startsWith("Código de conexión inválido"))
        }
    }
}
