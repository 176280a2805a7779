/*
 * Holds the active connection and sends each query or statement to the cloud module, when
 * optimizarPhp is on and RutaServidor.esNorneLiaCloud accepts the host, or else to the direct SQL
 * client. iniciar must succeed before consultar or ejecutar, because it reads the license rows and
 * stores the community id. Every public call is synchronized on the manager. Each query or
 * statement first rechecks the license when there is no earlier read, the last one is too old, or
 * the clock went backwards.
 */
package mx.com.belvera.app

import java.time.ZoneId
import java.time.ZonedDateTime

class ServidorMovilManager(
    private val http: HttpJson = HttpJsonUrl(),
    private val directo: SqlDirecto = SqlDirectoAndroid(),
    private val reloj: () -> Long = System::nanoTime
) {
    @Volatile private var configuracion: ConexionMovil? = null
    var idComunidad: Long = 0L; private set
    private var ultimaLicencia: Long? = null
    @Volatile var ultimoBloqueo: ComunidadBloqueadaException? = null; private set
    @Volatile var ultimoError: String? = null; private set
    var optimizarPhp: Boolean = true
    val estaIniciado: Boolean get() = configuracion != null

    @Synchronized fun iniciar(cfg: ConexionMovil): Boolean {
        // Clearing all state first means a failed start leaves the manager unstarted rather than
        // still on the previous server.
        configuracion = null; ultimoError = null; ultimoBloqueo = null; idComunidad = 0; ultimaLicencia = null
        directo.cerrar()
        return try {
            cfg.validar(); leerLicencia(cfg); configuracion = cfg; true
        } catch (e: Exception) {
            // Only a ComunidadBloqueadaException is kept in ultimoBloqueo. Any other failure
            // leaves it null and reports just its message, cut to 300 characters.
            ultimoBloqueo = e as? ComunidadBloqueadaException
            ultimoError = e.message?.take(300) ?: "No se pudo abrir la conexión."
            directo.cerrar(); false
        } catch (e: LinkageError) {
            ultimoError = "El controlador de conexión no pudo iniciarse: ${e.javaClass.simpleName}"
            directo.cerrar(); false
        }
    }
    @Synchronized fun <T> enOperacion(work: () -> T): T {
        if(configuracion != null) verificarLicencia()
        directo.iniciarOperacion(); try { return work() } finally { directo.terminarOperacion() }
    }
    @Synchronized fun detener() {
        directo.cerrar(); configuracion = null; ultimaLicencia = null; idComunidad = 0
    }
    @Synchronized fun cambiarConexion(cfg: ConexionMovil): Boolean = iniciar(cfg)

    private fun consultarEn(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> =
        if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).consultar(sql, p)
        else directo.consultar(cfg, sql, p)

    private fun leerLicencia(cfg: ConexionMovil) {
        // Java reports the UTC offset as "Z", so it is rewritten to "+00:00" to keep every offset
        // in the "+HH:MM" form passed to CONVERT_TZ.
        val zona = ZonedDateTime.now(ZoneId.of(cfg.zonaHoraria)).offset.id.let { if (it == "Z") "+00:00" else it }
        val filas = try { consultarEn(cfg,
            "SELECT g.id AS comunidad_id,COALESCE(g.bloqueado_apk_cotos,1) AS bloqueado,DATE_FORMAT(g.licencia_apk_cotos_hasta,'%Y-%m-%d') AS vence,DATE_FORMAT(CONVERT_TZ(UTC_TIMESTAMP(),'+00:00',%s),'%Y-%m-%d') AS hoy FROM generales g ORDER BY g.id LIMIT 2",
            listOf(zona)) }
        catch (e: Exception) {
            // MySQL 1054 (unknown column) and 1146 (missing table) mean the license columns or
            // table are absent. They block the community instead of surfacing as SQL errors. The
            // JDBC driver's messages lack the number, so its error code is checked too.
            if ("1054" in (e.message ?: "") || "1146" in (e.message ?: "") || (e as? java.sql.SQLException)?.errorCode in setOf(1054, 1146)) throw ComunidadBloqueadaException("La administración debe actualizar la estructura de la base y abrir el host actualizado para confirmar la licencia de tu comunidad.") else throw e
        }
        idComunidad = PoliticaLicenciaComunidad.validar(filas)
        // The stamp is set only after validar returns, so a failed read keeps the null or stale
        // stamp and the next check reads again.
        ultimaLicencia = reloj(); ultimoBloqueo = null
    }
    @Synchronized fun verificarLicencia(forzar: Boolean = false) {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")
        val antigüedad = ultimaLicencia?.let { reloj() - it }
        // With the default nanoTime clock, 30_000_000_000 is 30 seconds. A read from 12 s ago is
        // reused, while one from 31 s ago, or a negative gap, causes a new read.
        if(forzar || antigüedad == null || antigüedad < 0 || antigüedad >= 30_000_000_000L) leerLicencia(cfg)
    }
    @Synchronized fun consultar(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>> {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor."); verificarLicencia(); return consultarEn(cfg, sql, p)
    }
    @Synchronized fun ejecutar(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")
        verificarLicencia()
        // For a direct host, ejecutar relies on a client already chosen by an earlier consultar,
        // and leerLicencia makes such a call during iniciar.
        return if(optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).ejecutar(sql, p) else directo.ejecutar(cfg, sql, p)
    }
}
