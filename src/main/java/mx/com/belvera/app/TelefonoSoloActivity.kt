/*
 * Shows the screen of a phone that works without a resident session. With the "bloqueo" extra it
 * only shows that reason and a button back to MainActivity. Otherwise it shows the stored phone's
 * name and starts TelefonoPush.registrar, whose result message replaces the status text.
 */
package mx.com.belvera.app

import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import androidx.activity.ComponentActivity

/**
 * El teléfono administrativo sin sesión de residente (TelefonoAdministrativo.soloApp): queda registrado para
 * recibir las llamadas y mensajes de su comunidad. Con el extra "bloqueo" sólo dice por qué se desactivó.
 */
class TelefonoSoloActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Ui.dark
        val root = Ui.col(this).apply {
            setBackgroundColor(Ui.bg)
            setPadding(24, 24, 24, 24)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        root.addView(Ui.text(this, "☎ Teléfono administrativo", 25f, Ui.green, true))
        val bloqueo = intent.getStringExtra("bloqueo")
        if (bloqueo != null) {
            // A blank reason falls back to a generic message.
            root.addView(Ui.text(this, bloqueo.ifBlank { "Este teléfono se desactivó." }, 18f))
            root.addView(Ui.button(this, "Volver al inicio") {
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
                // screen.
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            })
            // Returning here keeps a blocked phone from registering.
            return
        }
        val vault = Vault(this)
        // The name is empty when no connection or phone account is stored.
        root.addView(Ui.text(this, vault.cargar()?.let(vault::cargarTelefono)?.nombre.orEmpty(), 20f, Ui.ink, true))
        val estado = Ui.text(this, "Registrando este teléfono…", 15f, Ui.muted)
        root.addView(estado)
        // registrar posts its result on the main looper, so updating the TextView there is
        // allowed.
        TelefonoPush.registrar(this) { estado.text = it }
        root.addView(Ui.button(this, "Salir", true) { finishAffinity() })
    }
}
