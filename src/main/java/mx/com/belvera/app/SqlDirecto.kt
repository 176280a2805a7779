/*
 * Contract for the direct SQL client; the operation hooks and cerrar do nothing by default.
 */
package mx.com.belvera.app

interface SqlDirecto {
    fun iniciarOperacion() {}
    fun terminarOperacion() {}
    fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>>
    fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil
    fun cerrar() {}
}
