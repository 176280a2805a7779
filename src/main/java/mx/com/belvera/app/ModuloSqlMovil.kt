/*
 * Wraps ServidorMovilManager so callers get result objects instead of exceptions. consultarSQLEx
 * and ejecutarSQLEx catch any Exception and classify it through error, which picks the timeout or
 * connection wording. They also turn a LinkageError into a fixed "Conexión no compatible" message.
 * consultar is the throwing variant built on top of consultarSQLEx.
 */
package mx.com.belvera.app

import java.net.SocketTimeoutException
import java.sql.SQLTimeoutException

/** Punto de consulta común para los módulos; los errores se devuelven
 * como SqlErrorMovil en lugar de lanzarse. */
class ModuloSqlMovil internal constructor(
    private val servidor: ServidorMovilManager
) {
    fun consultarSQLEx(
        sql: String,
        p: List<Any?> = emptyList(),
    ): ResultadoConsultaMovil {
        // Other Error types are not caught and still propagate.
        return try {
            ResultadoConsultaMovil(datos = servidor.consultar(sql, p))
        } catch (e: Exception) {
            ResultadoConsultaMovil(error = error(e))
        } catch (e: LinkageError) {
            ResultadoConsultaMovil(
                error = SqlErrorMovil(
                    "Conexión no compatible",
                    "El servidor utiliza un componente de conexión no disponible en Android."
                )
            )
        }
    }

    fun ejecutarSQLEx(
        sql: String,
        p: List<Any?> = emptyList(),
    ): ResultadoEjecucionMovil {
        return try {
            servidor.ejecutar(sql, p)
        } catch (e: Exception) {
            ResultadoEjecucionMovil(error = error(e))
        } catch (e: LinkageError) {
            ResultadoEjecucionMovil(
                error = SqlErrorMovil(
                    "Conexión no compatible",
                    "El servidor utiliza un componente de conexión no disponible en Android."
                )
            )
        }
    }

    /** Versión simple que lanza SqlMovilException si la consulta falla. */
    @Throws(SqlMovilException::class)
    fun consultar(
        sql: String,
        p: List<Any?> = emptyList(),
    ): List<Map<String, Any?>> {
        val resultado = consultarSQLEx(sql, p)
        // Only the descripcion text reaches the thrown exception.
        resultado.error?.let { throw SqlMovilException(it.descripcion) }
        return resultado.datos
    }

    private fun error(e: Exception): SqlErrorMovil {
        // Walks the whole cause chain from e, so a SocketTimeoutException wrapped inside another
        // exception still counts as a timeout.
        val timeout = generateSequence<Throwable>(e) { it.cause }.any {
            it is SocketTimeoutException || it is SQLTimeoutException
        }
        // The timeout flag is passed as the third value, so callers can tell timeouts from other
        // failures without parsing text.
        return SqlErrorMovil(
            if (timeout) "Tiempo agotado" else "Error de conexión",
            if (timeout) {
                "El servidor tardó demasiado. Comprueba la red y vuelve a intentar."
            } else {
                "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales."
            },
            timeout
        )
    }
}
