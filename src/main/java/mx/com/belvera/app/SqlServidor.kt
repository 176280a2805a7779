/*
 * Implements CotoSql by passing every query and execute call, with its SQL and parameters,
 * straight to ServidorMovilManager.
 */
package mx.com.belvera.app

class SqlServidor(private val manager: ServidorMovilManager) : CotoSql {
    override fun query(sql: String, p: List<Any?>): List<Map<String, Any?>> = manager.consultar(sql, p)
    override fun execute(sql: String, p: List<Any?>): ResultadoEjecucionMovil = manager.ejecutar(sql, p)
}
