/*
 * Runs SQL against a MariaDB server over JDBC, opening a new connection for every call. Both
 * consultar and ejecutar compile the SQL and its parameters with ParametrosSql.compilar, open a
 * connection with conectar and bind values with enlazar. The connection and statement are closed
 * by nested use blocks, even on errors. consultar returns rows as case-insensitive maps with
 * binary values in Base64, and ejecutar returns the affected-row count plus an insert id.
 */
package mx.com.belvera.app

import java.sql.Blob
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.Types
import java.util.Base64
import java.util.Properties
import java.util.TreeMap

/**
 * Implementación JDBC: abre una conexión por operación y la cierra al terminar.
 */
class SqlDirectoJdbc : SqlDirecto {

    private fun conectar(cfg: ConexionMovil): Connection {
        Class.forName("org.mariadb.jdbc.Driver")
        val host = RutaServidor.host(cfg.host)
        // Las direcciones IPv6 van entre corchetes en la URL JDBC.
        val hostJdbc = if (':' in host) "[$host]" else host
        // connectTimeout is 10 s and socketTimeout is 30 s, both in milliseconds.
        val props = Properties().apply {
            setProperty("user", cfg.usuario)
            setProperty("password", cfg.clave)
            setProperty("connectTimeout", "10000")
            setProperty("socketTimeout", "30000")
            setProperty("useServerPrepStmts", "false")
        }
        val conexion = DriverManager.getConnection("jdbc:mariadb://$hostJdbc:${cfg.puerto}/${cfg.baseDatos}", props)
        try {
            // Si falla se cierra la conexión recién abierta para no dejarla huérfana.
            conexion.createStatement().use { it.execute("SET NAMES utf8mb4") }
        } catch (e: Exception) {
            conexion.close()
            throw e
        }
        return conexion
    }

    /**
     * JDBC parameter indices start at 1, so list element 0 binds to placeholder 1.
     */
    private fun enlazar(sentencia: PreparedStatement, p: List<Any?>) {
        p.forEachIndexed { i, valor ->
            val indice = i + 1
            when (valor) {
                // Null values are bound with Types.NULL rather than a column-specific type.
                null -> sentencia.setNull(indice, Types.NULL)
                is ByteArray -> sentencia.setBytes(indice, valor)
                else -> sentencia.setObject(indice, valor)
            }
        }
    }

    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val compilada = ParametrosSql.compilar(sql, p)
        return conectar(cfg).use { conexion ->
            conexion.prepareStatement(compilada.sql).use { sentencia ->
                sentencia.queryTimeout = 30
                enlazar(sentencia, compilada.parametros)
                sentencia.executeQuery().use { cursor ->
                    val filas = mutableListOf<Map<String, Any?>>()
                    // The metadata is read once per result set and reused for every row.
                    val columnas = cursor.metaData
                    while (cursor.next()) {
                        // Insensible a mayúsculas en los nombres de columna.
                        val fila = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
                        for (c in 1..columnas.columnCount) {
                            var valor: Any? = cursor.getObject(c)
                            val nombre = columnas.getColumnLabel(c)
                            valor = when (valor) {
                                // Los binarios se devuelven como Base64 estándar.
                                is ByteArray -> Base64.getEncoder().encodeToString(valor)
                                is Blob -> try {
                                    // Blob positions start at 1, so this reads the whole blob from
                                    // its first byte.
                                    Base64.getEncoder().encodeToString(valor.getBytes(1, valor.length().toInt()))
                                } finally {
                                    valor.free()
                                }
                                else -> valor
                            }
                            // If two labels differ only in case, such as "Id" and "ID", they share
                            // one key and the later column overwrites the earlier one.
                            fila[nombre] = valor
                        }
                        filas += fila
                    }
                    filas
                }
            }
        }
    }

    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val compilada = ParametrosSql.compilar(sql, p)
        return conectar(cfg).use { conexion ->
            conexion.prepareStatement(compilada.sql).use { sentencia ->
                sentencia.queryTimeout = 30
                enlazar(sentencia, compilada.parametros)
                val filas = sentencia.executeUpdate()
                var insertId = 0L
                // The check uses the original sql, ignoring leading whitespace. LAST_INSERT_ID is
                // scoped per connection, so it must run on this same connection. Any other
                // statement leaves insertId at 0.
                if (sql.trimStart().startsWith("insert", ignoreCase = true)) {
                    conexion.createStatement().use { st ->
                        st.executeQuery("SELECT LAST_INSERT_ID()").use { cur -> if (cur.next()) insertId = cur.getLong(1) }
                    }
                }
                // filas is the count that executeUpdate returned.
                ResultadoEjecucionMovil(filas, insertId)
            }
        }
    }
}
