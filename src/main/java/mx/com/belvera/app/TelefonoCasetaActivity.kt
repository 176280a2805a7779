/*
 * Runs the gatehouse phone as two screens in one activity: an employee login form, then a list of
 * houses from which a call screen is opened. Login first clears any earlier session and stored
 * employee, then authenticates and prepares a TelefonoRepo on the IO dispatcher. The repo is kept
 * in TelefonoSesion.operador, which onDestroy reads again. Each screen switch empties and refills
 * the same root layout, and "Cambiar de empleado" unregisters, closes the chat and returns to
 * login.
 */
package mx.com.belvera.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acceso de empleado para el teléfono de caseta; no se muestran números de residentes.
 */
class TelefonoCasetaActivity : ComponentActivity() {
    /**
     * Holds every screen's views; it is assigned in onCreate before login() first uses it.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.col(this).apply {
            setPadding(24, 24, 24, 24)
            setBackgroundColor(Ui.bg)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        login()
    }

    private fun login() {
        // Clearing the shared operator and the stored employee before the form is shown means no
        // earlier employee stays active while this screen is open.
        TelefonoSesion.operador = null
        Vault(this).borrarEmpleado()
        root.removeAllViews()
        root.addView(Ui.text(this, "☎ Teléfono de caseta", 25f, Ui.green, true))
        root.addView(Ui.text(this, "Acceso del empleado · no se muestran números de residentes.", 16f))
        val user = Ui.input(this, "Nombre del empleado")
        val pass = Ui.input(this, "Clave del empleado").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        root.addView(user)
        root.addView(pass)
        val status = Ui.text(this, "", 15f)
        root.addView(status)
        val ok = Ui.button(this, "Entrar al teléfono") {}
        root.addView(ok)
        ok.setOnClickListener {
            // Disabled for the whole request so repeated taps cannot start parallel logins; it is
            // enabled again only in the catch block.
            ok.isEnabled = false
            lifecycleScope.launch {
                try {
                    val repo = withContext(Dispatchers.IO) {
                        TelefonoRepo.empleado(this@TelefonoCasetaActivity, user.text.toString(), pass.text.toString())
                            .also { it.preparar(this@TelefonoCasetaActivity) }
                    }
                    TelefonoSesion.operador = repo
                    val vault = Vault(this@TelefonoCasetaActivity)
                    // The employee name and key are saved only when cargar() returns a value; on
                    // null nothing is stored.
                    vault.cargar()?.let {
                        vault.guardarEmpleado(it, user.text.toString(), pass.text.toString())
                    }
                    TelefonoPush.registrar(this@TelefonoCasetaActivity)
                    // POST_NOTIFICATIONS needs a runtime request only from API 33, so older
                    // versions skip it; 710 is the request code passed with it.
                    if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 710)
                    }
                    casas(repo)
                } catch (e: Exception) {
                    status.text = e.message
                    ok.isEnabled = true
                }
            }
        }
    }

    private fun casas(repo: TelefonoRepo) {
        root.removeAllViews()
        root.addView(Ui.text(this, "☎ Llamar a una propiedad", 24f, Ui.green, true))
        val status = Ui.text(this, "Consultando casas…", 16f)
        root.addView(status)
        val picker = SelectorTarjetas(this)
        root.addView(picker)
        lifecycleScope.launch {
            try {
                val items = withContext(Dispatchers.IO) { repo.casas() }
                // The labels are mapped in the same order as items, so the spinner position
                // indexes items directly.
                picker.adapter = ArrayAdapter(
                    this@TelefonoCasetaActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    items.map { "Casa ${it.texto("numero_casa")} · ${it.texto("nombre")}" },
                )
                status.text = "Selecciona la casa. La llamada llega a BelveRa."
                root.addView(Ui.button(this@TelefonoCasetaActivity, "☎ Llamar") {
                    // With no selection or an empty list, getOrNull returns null and the tap does
                    // nothing.
                    val casa = items.getOrNull(picker.selectedItemPosition) ?: return@button
                    startActivity(
                        Intent(this@TelefonoCasetaActivity, TelefonoActivity::class.java)
                            .putExtra("propiedad", casa.texto("id").toLong())
                            .putExtra("coto", casa.texto("idcoto").toLong()),
                    )
                })
                root.addView(Ui.button(this@TelefonoCasetaActivity, "Cambiar de empleado", true) {
                    lifecycleScope.launch {
                        // runCatching lets a failed unregister still go on to close the chat and
                        // show the login form.
                        withContext(Dispatchers.IO) { runCatching { repo.desregistrar() } }
                        repo.chat.cerrar()
                        login()
                    }
                })
            } catch (e: Exception) {
                // On failure only the message is shown, and the call and change-employee buttons
                // are never added.
                status.text = e.message
            }
        }
    }

    override fun onDestroy() {
        val operador = TelefonoSesion.operador
        TelefonoSesion.operador = null
        // The operator is read before the session is cleared, and its chat is closed on a separate
        // thread so onDestroy does not wait for it.
        Thread({ operador?.chat?.cerrar() }, "Coto-Caseta-Cerrar").start()
        super.onDestroy()
    }
}
