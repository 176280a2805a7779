/*
 * Drives MainActivity under Robolectric with the Pantalla helpers, which find views by their
 * visible text or hint and wait by idling the main looper. The tests cover the demo login, menu
 * and logout; refused logins; revalidation of a stored session at start; the QR and
 * activation-code connection paths; and a blocked server licence. Session and connection state
 * live in Vault, which the activity and the test share. Tests therefore write to Vault before
 * abrir and read it after acting. Tests that reach the server need the test database's generales
 * table to be empty, or they insert a row and delete it in finally.
 */
package mx.com.belvera.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.zxing.client.android.Intents
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import mx.com.belvera.app.Pantalla.elegir
import mx.com.belvera.app.Pantalla.escribir
import mx.com.belvera.app.Pantalla.esperar
import mx.com.belvera.app.Pantalla.tocar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs of MainActivity from the app's start, as a user does them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Builds a new MainActivity and runs it through setup, so its first screen is already showing
     * when this returns.
     */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The account type is chosen first because it changes the name field's hint, and escribir then
     * looks the field up by that hint.
     */
    private fun entrar(a: MainActivity, tipo: String, hint: String, nombre: String, clave: String) {
        elegir(a, tipo)
        escribir(a, hint, nombre)
        escribir(a, "Clave de acceso", clave)
        tocar(a, "Entrar")
    }

    @Test
    fun demoEntraMuestraElMenuBuscaActualizacionYCierraSesion() {
        // Just checked: the automatic update check waits, so the menu entry's check runs at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("belvera_actualizaciones", Context.MODE_PRIVATE).edit()
            .putLong("consulta", System.currentTimeMillis()).commit()
        val a = abrir()
        tocar(a, "Probar la comunidad demo")
        esperar(a, "Entrar")
        entrar(a, "Propietario", "Nombre o nombre fiscal", "Mariana López", "1234")
        val menu = esperar(a, "Hola, Mariana López")
        assertTrue(menu.toString(), menu.containsAll(listOf("Los Encinos · Demo", "Miembros y credenciales", "Vehículos", "Asambleas y votaciones")))
        // The whole stored Acceso is compared, so any change to its fields or to what login stores
        // must be mirrored here.
        assertEquals(Vault.Acceso("Mariana López", "1234", false, false, 1), Vault(a).cargarAcceso(MainActivity.DEMO))
        // The update catalogue (stubs/api_actualizaciones.py) publishes 0.3.0, the installed version.
        tocar(a, "Catálogo de anuncios")
        // The login's notifications permission request (no component) comes first.
        val catalogo = (1..400).firstNotNullOf { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(25); shadowOf(a).nextStartedActivity?.takeIf { it.component != null } }
        // The catalogue opens as a separate activity from the advertising library, with the extra
        // tipo set to "INMUEBLE".
        assertEquals(listOf(mx.com.nornelia.publicidad.CatalogoActivity::class.java.name, "INMUEBLE"), listOf(catalogo.component?.className, catalogo.getStringExtra("tipo")))
        tocar(a, "Sonido de avisos")
        // The sound entry opens the system channel settings for the channel AvisoCasetaPush.CANAL.
        assertEquals(AvisoCasetaPush.CANAL, shadowOf(a).nextStartedActivity.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID))
        tocar(a, "Actualizar BelveRa")
        // The result of the update check appears as a toast, which Pantalla.textos reports with
        // the "(aviso) " prefix.
        esperar(a, "(aviso) Ya tienes BelveRa 0.3.0, la versión más reciente.")
        tocar(a, "Cerrar sesión")
        esperar(a, "Entrar")
        // Logging out also removes the stored demo access, not only the menu.
        assertNull(Vault(a).cargarAcceso(MainActivity.DEMO))
    }

    @Test
    fun accesoIncorrectoSeRechaza() {
        val a = abrir()
        tocar(a, "Probar la comunidad demo")
        esperar(a, "Entrar")
        // An empty key is caught with its own message before any account lookup.
        entrar(a, "Propietario", "Nombre o nombre fiscal", "Mariana López", "")
        esperar(a, "Escribe tu clave de acceso")
        // The hint follows the account type (LoginItemSelectedListener); the demo has no members or employees.
        entrar(a, "Miembro de familia", "Nombre del miembro", "Ana", "1234")
        // For a member, an unknown name gets the same generic message whether the name or the key
        // was wrong.
        esperar(a, "Nombre o clave incorrectos.")
        entrar(a, "Administración", "Nombre del empleado habilitado", "Luis", "1234")
        // For administration, the refusal says the person is not enabled for that role.
        esperar(a, "no está habilitado como Administración")
        // None of the refused attempts leaves an access stored.
        assertNull(Vault(a).cargarAcceso(MainActivity.DEMO))
    }

    @Test
    fun alVolverLaSesionGuardadaSeRevalida() {
        // A Vault built on the application context shares its storage with the activity built
        // later, so the activity finds at start what is written here.
        val vault = Vault(RuntimeEnvironment.getApplication())
        vault.demo = true
        vault.guardarAcceso(MainActivity.DEMO, Vault.Acceso("Mariana López", "1234", false, false, 1))
        // A valid stored owner access skips the login form and goes straight to the menu.
        esperar(abrir(), "Hola, Mariana López")
        // The demo has no members, so a stored member session no longer passes validarMiembro.
        vault.guardarAcceso(MainActivity.DEMO, Vault.Acceso("Ana", "1234", true, false, 7))
        // A stored session that fails revalidation is reported, and the next line checks that it
        // was also deleted.
        esperar(abrir(), "Tu sesión ya no es válida")
        assertNull(vault.cargarAcceso(MainActivity.DEMO))
    }

    /** A connection QR as the administration's PC makes it: Base64(IV + AES/CBC) of servidor|base|puerto|usuario|clave. */
    private fun qr(c: ConexionMovil): String {
        // A fixed IV makes the test's QR text the same on every run.
        val iv = ByteArray(16) { it.toByte() }
        // The 32-byte SHA-256 digest of the passphrase serves as the AES-256 key, and the app must
        // derive the same key to read the QR.
        val clave = MessageDigest.getInstance("SHA-256").digest("QR_PASSPHRASE_PLACEHOLDER".toByteArray())
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(clave, "AES"), IvParameterSpec(iv)) }
        // The fields are joined in the order host, database, port, user, key.
        return Base64.getEncoder().encodeToString(iv + aes.doFinal("${c.host}|${c.baseDatos}|${c.puerto}|${c.usuario}|${c.clave}".toByteArray()))
    }

    @Test
    fun qrYCodigoLlevanAlServidorDeLaComunidad() {
        // The test database has no generales row: the server is reached and its licence check refuses.
        val a = abrir()
        tocar(a, "Escanear QR de conexión")
        // The scan button starts QrCaptureActivity for a result. The test answers that result
        // itself instead of scanning.
        val escaneo = shadowOf(a).nextStartedActivityForResult
        assertEquals(QrCaptureActivity::class.java.name, escaneo.intent.component!!.className)
        // Creating the capture activity with the same intent checks that its layout holds the
        // scanner view.
        assertNotNull(Robolectric.buildActivity(QrCaptureActivity::class.java, escaneo.intent).create().get().findViewById(R.id.zxing_barcode_scanner))
        // The encrypted text is returned as the ZXing scan result, so the activity decrypts it and
        // tries that connection.
        shadowOf(a).receiveResult(escaneo.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr(BaseDePrueba.conexion())))
        // The licence message shows that the decrypted connection reached the test server.
        esperar(a, "La conexión debe corresponder a una sola comunidad")
        // A code that the activation service does not accept gets the service's refusal, and no
        // connection is tried.
        escribir(a, "Código de 10 dígitos", "0000000000")
        tocar(a, "Activar con código")
        esperar(a, "Código de conexión inválido o desactivado")
        // The accepted code yields the test connection, so this path also ends at the licence
        // check.
        escribir(a, "Código de 10 dígitos", "4815162342")
        tocar(a, "Activar con código")
        esperar(a, "La conexión debe corresponder a una sola comunidad")
        // No refused connection is saved.
        assertNull(Vault(a).cargar())
    }

    @Test
    fun licenciaBloqueadaDelServidorSeMuestraAlConectarYAlVolver() {
        val db = BaseDePrueba.sql()
        val cfg = BaseDePrueba.conexion()
        // The flag at 1 with a far-off date isolates the block from expiry.
        db.execute("INSERT INTO generales(empresa,bloqueado_apk_cotos,licencia_apk_cotos_hasta) VALUES('Prueba',1,'2099-12-31')", emptyList())
        try {
            val a = abrir()
            // Manual entry: each field is found by its hint before Conectar is tapped.
            listOf("Servidor o IP" to cfg.host, "Puerto" to "${cfg.puerto}", "Usuario" to cfg.usuario, "Contraseña" to cfg.clave,
                "Base de datos" to cfg.baseDatos).forEach { (hint, valor) -> escribir(a, hint, valor) }
            tocar(a, "Conectar")
            esperar(a, "El servicio de tu comunidad está bloqueado")
            // A blocked server is not saved as the connection.
            assertNull(Vault(a).cargar())
            // A connection stored before the block is checked again at the start.
            Vault(a).guardar(cfg)
            val t = esperar(abrir(), "El servicio de tu comunidad está bloqueado")
            // The block screen also offers to reconnect, naming the stored connection by its
            // resumen.
            assertTrue(t.toString(), "Volver a conectar: ${cfg.resumen}" in t)
        } finally {
            // Runs even when an assertion fails, because the other tests need generales empty.
            db.execute("DELETE FROM generales", emptyList())
        }
    }
}
