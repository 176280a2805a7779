package mx.com.belvera.app

import mx.com.belvera.app.sql.Plataforma

/** Cliente MySQL propio sobre las operaciones de [Plataforma]. */
class MySqlAndroidClient(private val plataforma: Plataforma) {
    var conectado: Boolean = false; private set

    fun execute(configJson: String, sql: String, paramsJson: String, isWrite: Boolean): String =
        throw java.sql.SQLException("Cliente SQL aún no disponible.")

    fun comprobar(): Boolean = false

    fun cerrar() {
        conectado = false
        runCatching { plataforma.call("mysqlClose", "{}") }
    }
}
