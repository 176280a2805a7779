/*
 * Wraps a native client and a JDBC client, chooses one on the first query for a configuration, and
 * keeps it until cerrar or a configuration change. A broken read that LecturaSqlRecuperable allows
 * is retried once over new channels. ejecutar never chooses a client on its own.
 */
package mx.com.belvera.app

class SqlDirectoAndroid(
    private val nativo: SqlDirecto = SqlDirectoNativo(),
    private val jdbc: SqlDirecto = SqlDirectoJdbc()
) : SqlDirecto {
    private var config: ConexionMovil? = null
    private var elegido: SqlDirecto? = null
    /**
     * Operation bracketing goes to both clients, since either one may be the chosen client.
     */
    @Synchronized override fun iniciarOperacion() { nativo.iniciarOperacion(); jdbc.iniciarOperacion() }
    /**
     * The finally ensures the JDBC operation still ends when the native one throws.
     */
    @Synchronized override fun terminarOperacion() { try { nativo.terminarOperacion() } finally { jdbc.terminarOperacion() } }
    @Synchronized override fun cerrar() { nativo.cerrar(); jdbc.cerrar(); elegido = null; config = null }
    @Synchronized override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        // Si una lectura recuperable se corta, se cierra el canal y se repite una sola vez.
        return try {
            consultarUnaVez(cfg, sql, p)
        } catch (e: Exception) {
            if (!LecturaSqlRecuperable.permite(sql) || !LecturaSqlRecuperable.esCorte(e)) throw e
            // Closing clears the chosen client and the config, so the retry reconnects and chooses
            // again.
            cerrar()
            try {
                consultarUnaVez(cfg, sql, p)
            } catch (retry: Exception) {
                if (LecturaSqlRecuperable.esCorte(retry)) {
                    throw SqlMovilException(
                        "Se interrumpió la comunicación con tu comunidad y no se pudo recuperar. Puedes reintentar sin volver a escanear el QR.",
                        retry
                    )
                }
                throw retry
            }
        }
    }
    private fun consultarUnaVez(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        // A different configuration drops both connections and the earlier choice.
        if (config != cfg) { cerrar(); config = cfg }
        elegido?.let { return it.consultar(cfg, sql, p) }
        // Primero se intenta el cliente nativo; si la autenticación no es compatible o el
        // servidor exige TLS, se recurre a JDBC y se recuerda la elección.
        return try {
            nativo.consultar(cfg, sql, p).also { elegido = nativo }
        } catch (e: Exception) {
            // The native channel is released whether or not JDBC then takes over.
            nativo.cerrar()
            val autenticacionHeredada = (e.message ?: "").let {
                "autenticación SQL no compatible" in it || "exige TLS" in it
            }
            if (autenticacionHeredada) jdbc.consultar(cfg, sql, p).also { elegido = jdbc }
            else throw e
        }
    }
    @Synchronized override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        // Fails unless a consultar for this same configuration has already chosen a client.
        if (config != cfg || elegido == null) error("Inicia la conexión antes de guardar")
        return elegido!!.ejecutar(cfg, sql, p)
    }
}
