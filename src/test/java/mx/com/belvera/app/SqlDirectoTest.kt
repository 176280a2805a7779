/*
 * Integration tests for the SQL layer against a live server. They cover parameter binding with
 * quotes, backslashes, nulls and bytes, and server errors raised as SQLException carrying their
 * code. They also cover reconnection after the server kills a connection, and the JDBC route when
 * the native client can't authenticate. Every test that inserts rows deletes them in a finally
 * block, dependent rows before the rows they point to.
 */
package mx.com.belvera.app

import java.sql.SQLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's own MySQL client and the JDBC fallback against the MariaDB of build/mariadb.sh. */
class SqlDirectoTest {
    private val cfg = BaseDePrueba.conexion()
    private val db = BaseDePrueba.sql()

    @Test
    fun escribeYLeeFilasConNuloBinarioYTexto() {
        // Quote, backslash, double quote, non-ASCII letters and a question mark must each survive
        // %s substitution unchanged.
        val nombre = "O'Brien \\ \"ñandú\" ?"
        val alta = db.execute("INSERT INTO clientes(nombre,nombrefactura) VALUES(%s,%s)", listOf(nombre, null))
        try {
            assertEquals(1, alta.filas)
            assertTrue(alta.insertID > 0)
            // The photo id is built from the new client's id so it is unique per run, and the
            // client id also serves as idcoto for the join below.
            db.execute("INSERT INTO cotos_comunidad_fotos(id,idcoto,anuncio,orden,contenido) VALUES(%s,%s,'a',1,FROM_BASE64(%s))",
                listOf("f${alta.insertID}", alta.insertID, byteArrayOf(0, -1, 16)))
            val fila = db.query("SELECT c.id,c.nombre,c.nombrefactura,f.contenido,f.orden FROM clientes c JOIN cotos_comunidad_fotos f ON f.idcoto=c.id WHERE c.id=%s", listOf(alta.insertID)).single()
            // Keys are looked up as id and NOMBRE, so the row's lookup must not depend on letter
            // case; values are compared through toString, with the SQL NULL kept as null.
            assertEquals(listOf("${alta.insertID}", nombre, null, "AP8Q", "1"), listOf(fila["id"], fila["NOMBRE"], fila["nombrefactura"], fila["contenido"], fila["orden"]).map { it?.toString() })
        } finally {
            db.execute("DELETE FROM cotos_comunidad_fotos WHERE idcoto=%s", listOf(alta.insertID))
            db.execute("DELETE FROM clientes WHERE id=%s", listOf(alta.insertID))
        }
    }

    @Test
    fun procedimientoDevuelveSuFilaYElErrorTraeSuNumero() {
        // nada is not a column of generales, so the server answers with 1054, its code for an
        // unknown column; the exception carries it as errorCode and inside its message.
        val e = assertThrows(SQLException::class.java) { db.query("SELECT nada FROM generales", emptyList()) }
        assertEquals(1054, e.errorCode)
        assertTrue(e.message!!.contains("1054"))
        val cliente = db.execute("INSERT INTO clientes(nombre,clave_movil) VALUES('ANA',AES_ENCRYPT(%s,'AES_KEY_PLACEHOLDER'))", listOf("Clave1")).insertID
        val casa = db.execute("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa) VALUES(77,%s,'5')", listOf(cliente)).insertID
        // The assembly is published and open from an hour ago to an hour ahead in UTC, so the vote
        // falls inside its window.
        val asamblea = db.execute("INSERT INTO cotos_asambleas(idcoto,titulo,abre_utc,cierra_utc,estado) VALUES(77,'A',UTC_TIMESTAMP()-INTERVAL 1 HOUR,UTC_TIMESTAMP()+INTERVAL 1 HOUR,'PUBLICADA')", emptyList()).insertID
        val punto = db.execute("INSERT INTO cotos_asamblea_puntos(idasamblea,orden,titulo) VALUES(%s,1,'P')", listOf(asamblea)).insertID
        val votar = "CALL cotos_asamblea_votar(%s,%s,%s,%s,%s,%s)"
        try {
            // The CALL's result set is read with query, and the id of its single row names the
            // stored vote.
            val voto = db.query(votar, listOf(77, punto, casa, cliente, "clave1", "FAVOR")).single()["id"]
            assertEquals(listOf(mapOf("voto" to "FAVOR")), db.query("SELECT voto FROM cotos_asamblea_votos WHERE id=%s", listOf(voto)))
            // A second vote is refused by the procedure with its own message; the channel stays usable.
            val otra = assertThrows(SQLException::class.java) { db.query(votar, listOf(77, punto, casa, cliente, "clave1", "CONTRA")) }
            // 1644 is the code the server gives errors raised by SIGNAL; the procedure's own text
            // comes through in the message.
            assertEquals(1644, otra.errorCode)
            assertTrue(otra.message!!.contains("Una vez confirmado no se modifica"))
            // A wrong key is refused with a message of its own.
            val clave = assertThrows(SQLException::class.java) { db.query(votar, listOf(77, punto, casa, cliente, "otra", "CONTRA")) }
            assertTrue(clave.message!!.contains("Tu clave ya no es válida"))
        } finally {
            db.execute("DELETE FROM cotos_asamblea_votos WHERE idpunto=%s", listOf(punto))
            db.execute("DELETE FROM cotos_asamblea_puntos WHERE id=%s", listOf(punto))
            db.execute("DELETE FROM cotos_asambleas WHERE id=%s", listOf(asamblea))
            db.execute("DELETE FROM cotos_propiedades WHERE id=%s", listOf(casa))
            db.execute("DELETE FROM clientes WHERE id=%s", listOf(cliente))
        }
    }

    @Test
    fun reconectaTrasCerrarElServidorElCanal() {
        // With the connection kept between operations, killing it from another session forces the
        // second query onto a new connection, seen as a different CONNECTION_ID.
        val directo = SqlDirectoAndroid(SqlDirectoNativo(conservarEntreOperaciones = true))
        directo.iniciarOperacion()
        try {
            val antes = directo.consultar(cfg, "SELECT CONNECTION_ID() AS id", emptyList()).single()["id"]
            db.execute("KILL %s", listOf(antes))
            val despues = directo.consultar(cfg, "SELECT CONNECTION_ID() AS id", emptyList()).single()["id"]
            assertNotEquals(antes, despues)
        } finally {
            // terminarOperacion pairs with iniciarOperacion above and runs before cerrar.
            directo.terminarOperacion(); directo.cerrar()
        }
    }

    @Test
    fun autenticacionNoCompatiblePasaAJdbc() {
        // The account with the _ed suffix is one the native client refuses, as the message
        // asserted next shows.
        val ed = BaseDePrueba.conexion(cfg.usuario + "_ed")
        val e = assertThrows(SQLException::class.java) { SqlDirectoNativo().consultar(ed, "SELECT 1", emptyList()) }
        assertTrue(e.message!!.contains("autenticación SQL no compatible"))
        val directo = SqlDirectoAndroid()
        // SqlDirectoAndroid with no arguments still reaches that account; CURRENT_USER confirms
        // which account the server used.
        assertEquals(ed.usuario + "@localhost", directo.consultar(ed, "SELECT CURRENT_USER() AS u", emptyList()).single()["u"])
        val alta = directo.ejecutar(ed, "INSERT INTO clientes(nombre) VALUES(%s)", listOf("JDBC"))
        try {
            assertEquals(1, alta.filas)
            // A client inserted without rfc reads it back as null.
            assertNull(directo.consultar(ed, "SELECT rfc FROM clientes WHERE id=%s", listOf(alta.insertID)).single()["rfc"])
        } finally {
            directo.ejecutar(ed, "DELETE FROM clientes WHERE id=%s", listOf(alta.insertID)); directo.cerrar()
        }
    }
}
