/*
 * Builds a scrollable screen that shows the message passed in the "mensaje" extra and offers a way
 * to check access again. The re-check runs on the IO dispatcher. It loads the saved connection
 * from Vault and starts a ServidorMovilManager. If an employee is stored, it runs that employee's
 * login query. The server is stopped on every path. On success, VigilanciaAccesoCoto is resumed
 * and the task is restarted at TelefonoCasetaActivity when an employee was verified, or at
 * MainActivity otherwise. On failure, the error text is shown and the button is re-enabled.
 */
package mx.com.belvera.app

import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccesoSuspendidoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Ui.dark
        window.navigationBarColor = Ui.bg
        val root = Ui.col(this).apply {
            setBackgroundColor(Ui.bg)
            setPadding(24, 24, 24, 24)
        }
        // Padding is recomputed as the system bar insets plus the same 24 base, so content stays
        // clear of the status and navigation bars. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val sistema = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                sistema.left + 24, sistema.top + 24, sistema.right + 24, sistema.bottom + 24
            )
            insets
        }
        // Wrapping root in a ScrollView lets long messages and the button list scroll on small
        // screens.
        setContentView(ScrollView(this).apply { addView(root) })
        root.addView(
            Ui.text(
                this, "BELVERA", 24f, Ui.green, true
            )
        )
        root.addView(
            Ui.text(
                this, "Acceso a tu comunidad", 27f, Ui.ink, true
            )
        )
        // Kept in a variable because the check rewrites its text. A missing extra shows empty
        // text.
        val mensaje = Ui.text(
            this, intent.getStringExtra("mensaje").orEmpty(), 18f, Ui.ink
        )
        root.addView(mensaje)
        root.addView(
            Ui.text(
                this,
                "BelveRa utiliza la licencia general de la PC. "
                    + "No requiere una suscripción por teléfono.",
                15f,
                Ui.muted
            )
        )
        // Created with an empty action because the real listener, set below, needs this button
        // reference to disable it.
        val comprobar = Ui.button(this, "Volver a comprobar") { }
        root.addView(comprobar)
        comprobar.setOnClickListener {
            // Disabling prevents overlapping checks. It is re-enabled only in the catch, since
            // success finishes the activity.
            comprobar.isEnabled = false
            mensaje.text = "Comprobando acceso…"
            lifecycleScope.launch {
                try {
                    // The result is true only when a stored employee passed the query, and false
                    // when no employee is saved.
                    val autorizado = withContext(Dispatchers.IO) {
                        val vault = Vault(this@AccesoSuspendidoActivity)
                        val conexion = vault.cargar()
                            ?: throw IllegalStateException("Selecciona nuevamente tu conexión.")
                        val servidor = ServidorMovilManager(
                            directo = SqlDirectoAndroid(SqlDirectoNativo(true))
                        )
                        try {
                            if (!servidor.iniciar(conexion)) {
                                // Throws the server's recorded block as is when present. Otherwise
                                // it wraps ultimoError, or a default message.
                                throw servidor.ultimoBloqueo
                                    ?: IllegalStateException(
                                        servidor.ultimoError ?: "El servidor no respondió."
                                    )
                            }
                            val operador = vault.cargarEmpleado(conexion)
                            if (operador != null) {
                                val consulta = ConsultasEmpleadoCoto.entrar(
                                    operador.nombre, operador.clave, servidor.idComunidad
                                )
                                // The return value is discarded. Any exception it raises reaches
                                // the catch below and its message is displayed.
                                ConsultasEmpleadoCoto.exigir(
                                    servidor.consultar(consulta.sql, consulta.parametros)
                                )
                            }
                            operador != null
                        } finally {
                            // Runs whether the block returns or throws, so the server is never
                            // left started.
                            servidor.detener()
                        }
                    }
                    VigilanciaAccesoCoto.reanudar()
                    // NEW_TASK with CLEAR_TASK empties the back stack, so this screen cannot be
                    // returned to.
                    startActivity(Intent(
                        this@AccesoSuspendidoActivity,
                        if (autorizado) TelefonoCasetaActivity::class.java
                        else MainActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                } catch (error: Exception) {
                    mensaje.text = error.message ?: "No se pudo comprobar el acceso."
                    comprobar.isEnabled = true
                }
            }
        }
        // This button appears only when the intent sets "empleado" to true.
        if (intent.getBooleanExtra("empleado", false)) {
            root.addView(
                Ui.button(this, "Entrar con otro usuario", true) {
                    // Clears both the stored employee and the in-memory operator, so the restarted
                    // MainActivity has no saved employee.
                    Vault(this).borrarEmpleado()
                    TelefonoSesion.operador = null
                    VigilanciaAccesoCoto.reanudar()
                    startActivity(
                        Intent(this, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    )
                    finish()
                }
            )
        }
        root.addView(
            Ui.button(this, "Salir", true) { finishAffinity() }
        )
        // Back behaves like "Salir", closing every activity in the task instead of returning to an
        // earlier screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishAffinity()
            }
        })
    }
}
