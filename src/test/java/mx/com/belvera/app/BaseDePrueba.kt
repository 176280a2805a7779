package mx.com.belvera.app

/**
 * The test database that build/mariadb.sh starts and loads, reached through the belvera.db.* system
 * properties that pom.xml gives the tests.
 */
object BaseDePrueba {
    private fun ajuste(k: String, defecto: String) = System.getProperty("belvera.db.$k") ?: defecto

    fun conexion(usuario: String = ajuste("usuario", "belvera")) = ConexionMovil(
        descripcion = "Pruebas", host = ajuste("host", "127.0.0.1"), puerto = ajuste("port", "3306").toInt(),
        usuario = usuario, clave = ajuste("clave", "belvera"), baseDatos = ajuste("base", "belvera")
    )

    /** A CotoSql straight over the server, not through the licence: for the tests of the jobs behind it. */
    fun sql(cfg: ConexionMovil = conexion()): CotoSql = object : CotoSql {
        private val directo = SqlDirectoNativo()
        override fun query(sql: String, p: List<Any?>) = directo.consultar(cfg, sql, p)
        override fun execute(sql: String, p: List<Any?>) = directo.ejecutar(cfg, sql, p)
    }
}
