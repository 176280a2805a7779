/*
 * Watches the resumed activity and, every 30 seconds, checks on a single worker thread that the
 * stored mobile connection's license and its stored employee or owner credentials are still valid.
 * A suspension, or two failures in a row, posts a block to the main thread that closes calls and
 * opens a blocking screen. The main thread owns the tracked activity and the mostrando flag; the
 * worker owns the manager and the failure count; consultando stops checks from overlapping. After
 * a block, no checks run until reanudar is called.
 */
package mx.com.belvera.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal object VigilanciaAccesoCoto {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Because there is one thread, the manager, the connection and fallos change only in sequence.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by compareAndSet on the main thread and released by the worker, so a second check is not
     * queued while one is pending.
     */
    private val consultando = AtomicBoolean(false)
    private lateinit var app: Application
    private var manager: ServidorMovilManager? = null
    private var conexion: ConexionMovil? = null
    /**
     * A weak reference, so the tracked activity is not kept alive after it is paused or destroyed.
     */
    private var actual = WeakReference<Activity?>(null)
    private var mostrando = false
    private var fallos = 0
    private var ultimoEmpleado: Vault.Acceso? = null
    private var revisionEmpleado = 0L

    // Repite la revisión cada 30 segundos mientras haya una actividad visible.
    private val revision = object : Runnable {
        override fun run() {
            comprobar()
            // The loop stops when no activity is tracked or a block is showing; the next resume
            // starts it again.
            if (actual.get() != null && !mostrando) handler.postDelayed(this, 30000)
        }
    }

    fun instalar(application: Application) {
        app = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                // The suspension screen is not tracked, so no checks run while it is on screen.
                if (a is AccesoSuspendidoActivity) return
                actual = WeakReference(a)
                // Removing the callback first keeps repeated resumes from stacking several loops.
                handler.removeCallbacks(revision)
                handler.post(revision)
            }

            override fun onActivityPaused(a: Activity) {
                // The identity check leaves a newer tracked activity in place.
                if (actual.get() === a) {
                    actual.clear()
                    handler.removeCallbacks(revision)
                }
            }

            override fun onActivityCreated(a: Activity, b: Bundle?) = Unit
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
    }

    private fun comprobar() {
        val activity = actual.get() ?: return
        if (activity.isFinishing || mostrando || !consultando.compareAndSet(false, true)) return
        val vault = Vault(app)
        val movil = vault.cargar()
        val empleado = movil?.let(vault::cargarEmpleado)
        val propietario = movil?.let(vault::cargarAcceso)
        // There is nothing to check without a stored connection and at least one credential.
        if (movil == null || (empleado == null && propietario == null)) {
            consultando.set(false)
            return
        }
        worker.execute {
            try {
                // A new manager is built when the stored connection no longer equals the one the
                // current manager was started with; the old manager is stopped first.
                if (conexion != movil || manager == null) {
                    manager?.detener()
                    val nuevo = ServidorMovilManager(
                        directo = SqlDirectoAndroid(SqlDirectoNativo(true))
                    )
                    // A failed start becomes an exception: ultimoBloqueo if it is set, otherwise
                    // an IllegalStateException. The catch below sorts it.
                    if (!nuevo.iniciar(movil)) throw nuevo.ultimoBloqueo
                        ?: IllegalStateException(nuevo.ultimoError ?: "No se pudo comprobar la comunidad.")
                    manager = nuevo
                    conexion = movil
                    ultimoEmpleado = null
                    revisionEmpleado = 0L
                }
                val gestor = checkNotNull(manager)
                gestor.verificarLicencia()
                // A stored employee is checked again after the license, as AccesoSuspendidoActivity
                // does; one no longer enabled ends in a block.
                if (empleado != null && ConsultasEmpleadoCoto.entrar(empleado.nombre, empleado.clave, gestor.idComunidad)
                        .let { gestor.consultar(it.sql, it.parametros) }.size != 1
                ) throw EmpleadoCotoBloqueadoException("Ingresa con tu usuario de propietario o miembro de familia.")
                System.nanoTime()
                // An owner with administration rights must also pass exigir on the result of their
                // login query.
                if (propietario != null && propietario.administracion) {
                    val consulta = ConsultasEmpleadoCoto.entrar(propietario.nombre, propietario.clave, gestor.idComunidad)
                    ConsultasEmpleadoCoto.exigir(gestor.consultar(consulta.sql, consulta.parametros))
                }
                fallos = 0
            } catch (error: Exception) {
                // Una suspensión bloquea de inmediato; los fallos de conexión, a partir del segundo seguido.
                val definitivo = error is AccesoCotoSuspendido
                // Two timeouts in a row raise fallos to 1 and then 2, and the second one posts a
                // block; a success in between resets the count.
                if (!definitivo) fallos++
                if (definitivo || fallos >= 2) handler.post {
                    val current = actual.get()
                    val actualVault = Vault(app)
                    // The stored data is read again on the main thread, and the block goes ahead
                    // only if the same connection and credentials are still stored. This way a
                    // logout during the query is not blocked by a stale result.
                    if (current != null && !current.isFinishing && actualVault.cargar() == movil &&
                        actualVault.cargarEmpleado(movil) == empleado && actualVault.cargarAcceso(movil) == propietario
                    ) bloquear(
                            current,
                            if (definitivo) error.message.orEmpty() else "No se pudo comprobar el acceso a tu comunidad. Revisa la conexión y vuelve a intentar.",
                            error is EmpleadoCotoBloqueadoException
                        )
                }
            } finally {
                // Released in finally, so every outcome allows the next check.
                consultando.set(false)
            }
        }
    }

    fun bloquear(c: Context, mensaje: String, empleado: Boolean = false) {
        // In phone-only mode this path clears the stored phone and opens the phone-only screen,
        // with no thread switch and no mostrando guard.
        if (TelefonoAdministrativo.soloApp(c)) {
            Vault(c).borrarTelefono()
            TelefonoActivity.actual?.finalizar("CANCELADA", "Teléfono desactivado")
            CotoConnectionService.cerrarTodas()
            c.startActivity(
                Intent(c, TelefonoSoloActivity::class.java)
                    .putExtra("bloqueo", mensaje)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { bloquear(c, mensaje, empleado) }
            return
        }
        // Only one suspension screen is opened until reanudar.
        if (mostrando) return
        mostrando = true
        handler.removeCallbacks(revision)
        TelefonoActivity.actual?.finalizar("CANCELADA", "Se suspendió el acceso a BelveRa")
        CotoConnectionService.cerrarTodas()
        // NEW_TASK lets a context that is not an activity start the screen; CLEAR_TASK removes the
        // activities behind it.
        c.startActivity(
            Intent(c, AccesoSuspendidoActivity::class.java)
                .putExtra("mensaje", mensaje)
                .putExtra("empleado", empleado)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * The worker reset runs after any check already in progress, so the next check builds a new
     * manager; the loop restarts only on the next resume.
     */
    fun reanudar() {
        mostrando = false
        worker.execute {
            fallos = 0
            ultimoEmpleado = null
            revisionEmpleado = 0L
            manager?.detener()
            manager = null
            conexion = null
        }
    }
}
