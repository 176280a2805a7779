/*
 * Unit tests with no emulator or server. They cover placeholder compilation, the demo login query,
 * the rule that an employee lookup yields one row, and parsing of a connection QR.
 */
package mx.com.belvera.app

import mx.com.belvera.shared.CotoQueries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConsultasBasicasTest {
    @Test
    fun parametrosSqlAceptaNulosYCuentaLosUsados() {
        // A %s inside quotes or after -- stays literal. ?, %s and @p0 each become ?, and @p0
        // reuses the first value, giving x, null, x.
        val c = ParametrosSql.compilar("SELECT '%s' AS t, ? AS a, %s AS b, @p0 AS c -- %s\n", listOf("x", null))
        assertEquals("SELECT '%s' AS t, ? AS a, ? AS b, ? AS c -- %s\n", c.sql)
        assertEquals(listOf("x", null, "x"), c.parametros)
        // Two values but only one placeholder is rejected, so every value must be consumed.
        assertThrows(IllegalArgumentException::class.java) { ParametrosSql.compilar("SELECT %s", listOf(1, 2)) }
    }

    @Test
    fun loginTitularLlevaLaClave() {
        val filas = DemoSql().query(CotoQueries.login, listOf("Mariana López", "Mariana López", "clave"))
        assertEquals("Mariana López", filas.single().texto("nombre"))
    }

    @Test
    fun empleadoSinFilaUnicaSeRechaza() {
        val fila = mapOf<String, Any?>("id" to 3, "nombre" to "Luis", "empresa" to null)
        assertEquals(fila, ConsultasEmpleadoCoto.exigir(listOf(fila)))
        assertThrows(EmpleadoCotoBloqueadoException::class.java) { ConsultasEmpleadoCoto.exigir(listOf(fila, fila)) }
    }

    @Test
    fun qrDeConexionDaServidorYDescripcion() {
        // Fields are trimmed and blanks are skipped. The NUBE type supplies the description, port
        // 3307 and user root.
        val nube = ConexionQrCrypto.interpretar(" db.example | coto | | | k1 | | NUBE")
        assertEquals(listOf("NUBE", "Nube Nimbo", "db.example", 3307, "root", "coto"),
            listOf(nube.tipo, nube.descripcion, nube.host, nube.puerto, nube.usuario, nube.baseDatos))
        // A port of 0 falls back to 3306.
        assertEquals(3306, ConexionQrCrypto.interpretar("10.0.0.5|coto|0|admin|k").puerto)
        // Three fields are too few for a connection.
        assertThrows(IllegalArgumentException::class.java) { ConexionQrCrypto.interpretar("host|coto|3306") }
    }
}
