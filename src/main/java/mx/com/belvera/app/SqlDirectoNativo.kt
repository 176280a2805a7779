package mx.com.belvera.app

import java.util.Base64
import java.util.TreeMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implementación Android sobre [MySqlAndroidClient]: los parámetros viajan en JSON y la conexión la
 * abre el cliente nativo. Dentro de una sesión (iniciarOperacion…terminarOperacion) la conexión se
 * reutiliza; fuera de sesión cada operación la libera al terminar.
 */
class SqlDirectoNativo(
    // Mantiene la conexión viva 30 s tras la última operación en lugar de cerrarla de inmediato.
    private val conservarEntreOperaciones: Boolean = false,
    // Milisegundos de inactividad a partir de los cuales se comprueba la conexión antes de reutilizarla.
    private val pingTrasMs: Long = 5_000,
) : SqlDirecto {
    private val transporte = TransporteSqlAndroid()
    private val cliente = MySqlAndroidClient(transporte)
    private var actual: ConexionMovil? = null
    private var operaciones = 0
    // true una vez preparada la conexión en la sesión actual; evita comprobarla de nuevo.
    private var preparada = false
    // Marca temporal (ns) de la operación completada por última vez; 0 = ninguna todavía.
    private var ultimaActividad = 0L
    private var cierrePendiente: ScheduledFuture<*>? = null

    /** Tras una operación: cierra de inmediato o, si se conserva la conexión, programa su cierre a los 30 s sin operaciones. */
    private fun liberar() {
        // Cleared so the next preparar may check the connection again.
        preparada = false
        if (!conservarEntreOperaciones) {
            cerrar()
            return
        }
        // Any earlier timer is cancelled so that at most one close is pending; cancelled tasks
        // leave the queue.
        cierrePendiente?.cancel(false)
        cierrePendiente = reciclador.schedule({
            synchronized(this@SqlDirectoNativo) {
                // Runs under the instance lock and closes only if no session has started since it
                // was scheduled.
                if (operaciones == 0) cerrar()
            }
        }, 30, TimeUnit.SECONDS)
    }

    @Synchronized
    override fun iniciarOperacion() {
        if (operaciones == 0) {
            // Primera operación de la sesión: se anula el cierre programado.
            preparada = false
            cierrePendiente?.cancel(false)
        }
        operaciones++
    }

    @Synchronized
    override fun terminarOperacion() {
        // Throws IllegalStateException if called more times than iniciarOperacion.
        check(operaciones > 0)
        operaciones--
        if (operaciones == 0) liberar()
    }

    @Synchronized
    override fun cerrar() {
        cierrePendiente?.cancel(false)
        cliente.cerrar()
        actual = null
        preparada = false
    }

    /**
     * Alinea [cliente] y [actual] con [cfg]: reutiliza la conexión si la configuración coincide y el
     * transporte sigue abierto (comprobándola si lleva inactiva al menos [pingTrasMs]); si no, la
     * cierra. Devuelve la configuración en JSON con el host resuelto.
     */
    private fun preparar(cfg: ConexionMovil): String {
        cierrePendiente?.cancel(false) // conexión viva y pedida de vuelta: nada de desarmarla
        val reutilizable = actual == cfg && transporte.abierto
        if (reutilizable) {
            if (!preparada && cliente.conectado &&
                (System.nanoTime() - ultimaActividad) / 1_000_000 >= pingTrasMs
            ) {
                transporte.comprobar(cliente)
            }
        } else {
            cliente.cerrar()
            actual = cfg
        }
        preparada = true
        return cfg.json().put("host", RutaServidor.host(cfg.host)).toString()
    }

    private fun parametros(p: List<Any?>): String =
        JSONArray(p.map { if (it is ByteArray) Base64.getEncoder().encodeToString(it) else it }).toString()

    @Synchronized
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val compilada = ParametrosSql.compilar(sql, p)
        return try {
            val json = JSONArray(cliente.execute(preparar(cfg), compilada.sql, parametros(compilada.parametros), false))
            (0 until json.length()).map { i ->
                val f = json.getJSONObject(i)
                val fila = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
                for (clave in f.keys()) {
                    val valor = f.get(clave)
                    // JSONObject.NULL becomes a Kotlin null so callers never see the sentinel.
                    fila[clave] = if (valor == JSONObject.NULL) null else valor
                }
                fila
            }
        } finally {
            // Runs even when the call fails, so a failed operation still updates the idle time
            // and, outside a session, releases the connection.
            ultimaActividad = System.nanoTime()
            if (operaciones == 0) liberar()
        }
    }

    @Synchronized
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val compilada = ParametrosSql.compilar(sql, p)
        return try {
            val r = JSONObject(cliente.execute(preparar(cfg), compilada.sql, parametros(compilada.parametros), true))
            // Missing keys read as 0.
            ResultadoEjecucionMovil(r.optInt("filas"), r.optLong("insertID"))
        } finally {
            ultimaActividad = System.nanoTime()
            if (operaciones == 0) liberar()
        }
    }

    companion object {
        // Hilo único compartido por todas las instancias para cerrar las conexiones inactivas.
        private val reciclador = ScheduledThreadPoolExecutor(1) { r ->
            Thread(r, "Coto-SQL-Inactivo").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
    }
}
