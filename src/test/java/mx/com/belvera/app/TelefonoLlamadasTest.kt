/*
 * Runs the phone-call feature end to end under Robolectric against a live database and chat
 * server. Each test seeds one community with two active houses, their residents and a linked booth
 * employee. It then plays several phones in turn by rewriting the shared chat key and stored
 * access before building screens or repositories. Call pages are driven by calling the bridge's
 * enviar method with JSON messages. Outcomes are read from the call and signal tables, the web
 * view's last evaluated script, started activities, shadow Telecom connections and notifications.
 * Much of this state is process-wide, so setup and teardown reset it around every test.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls over the real database and chat server (stubs/prosody.sh): the booth calls a house, a house calls another
 * that answers or rejects, the watchdog's block ends a call. The page's messages are fed as telefono.html sends them.
 */
@RunWith(RobolectricTestRunner::class)
class TelefonoLlamadasTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = BaseDePrueba.sql()
    /**
     * cfg is saved to the vault in datos and passed to every Vault read and write here, so all
     * stored access and employee data goes through the same connection settings.
     */
    private val cfg = BaseDePrueba.conexion()
    /**
     * These ids stay 0 until datos replaces them with insert IDs; limpiar deletes by exactly these
     * values.
     */
    private var coto = 0L; private var ana = 0L; private var beto = 0L; private var casaAna = 0L; private var casaBeto = 0L
    private var empleado = 0L
    /**
     * Both getters look the service up on each use, so they always shadow the service of the
     * current test's application.
     */
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs an insert with positional %s parameters and returns the generated key.
     */
    private fun alta(sql: String, vararg p: Any?) = db.execute(sql, p.toList()).insertID
    /**
     * Orders by creation time and then id, so single() and last() in the tests follow the order
     * the calls were made.
     */
    private fun llamadas() = db.query("SELECT * FROM cotos_telefono_llamadas WHERE idcoto=%s ORDER BY creado,id", listOf(coto))

    @Before fun datos() {
        // The repository is pointed at the test database before any phone or screen builds one.
        TelefonoRepo.base = { db }
        coto = alta("INSERT INTO generales(empresa) VALUES('Coto de las llamadas')")
        ana = alta("INSERT INTO clientes(nombre,clave_movil) VALUES('Ana',AES_ENCRYPT('1111','AES_KEY_PLACEHOLDER'))")
        beto = alta("INSERT INTO clientes(nombre,clave_movil) VALUES('Beto',AES_ENCRYPT('2222','AES_KEY_PLACEHOLDER'))")
        casaAna = alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa,lote,activo) VALUES(%s,%s,'1','1',1)", coto, ana)
        casaBeto = alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa,lote,activo) VALUES(%s,%s,'2','2',1)", coto, beto)
        empleado = alta("INSERT INTO empleados(nombre,codigo) VALUES('Luis',AES_ENCRYPT('5555','CLAVE_AES_EMPLEADO'))")
        // The first test logs in with this employee's name and code, and this active row links
        // that employee to the community.
        alta("INSERT INTO cotos_admin_app(idcoto,idempleado,activo) VALUES(%s,%s,1)", coto, empleado)
        Vault(app).guardar(cfg)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The static default instance is cleared first because WorkManager refuses a second
        // initialize while one is still set.
        sinWorkManager()
        WorkManager.initialize(app, Configuration.Builder().build())
        // The test community has no licence row (none may pass it), so the watchdog CotoApplication installs would
        // block every screen at once: it is held as if its block screen were up, until a test resumes it.
        VigilanciaAccesoCoto::class.java.getDeclaredField("mostrando").apply { isAccessible = true }.setBoolean(VigilanciaAccesoCoto, true)
    }

    /**
     * Teardown runs in this order: close the operator chat, end every Telecom connection, resume
     * the watchdog that datos held, and then delete rows.
     */
    @After fun limpiar() {
        TelefonoSesion.operador?.chat?.cerrar()
        TelefonoSesion.operador = null
        CotoConnectionService.cerrarTodas()
        VigilanciaAccesoCoto.reanudar()
        sinWorkManager()
        // Signal rows have no idcoto, so they are reached through their call and removed before
        // the calls are deleted.
        db.execute("DELETE s FROM cotos_telefono_senales s JOIN cotos_telefono_llamadas l ON l.id=s.idllamada WHERE l.idcoto=%s", listOf(coto))
        // Rows that carry the community id go first; the employee, the clients and finally the
        // generales row they reference follow.
        for (t in listOf("cotos_telefono_llamadas", "cotos_telefono_dispositivos", "cotos_admin_app", "cotos_propiedades"))
            db.execute("DELETE FROM $t WHERE idcoto=%s", listOf(coto))
        db.execute("DELETE FROM empleados WHERE id=%s", listOf(empleado))
        db.execute("DELETE FROM clientes WHERE id IN (%s,%s)", listOf(ana, beto))
        db.execute("DELETE FROM generales WHERE id=%s", listOf(coto))
    }

    /** WorkManager is static: each test's workers must run with that test's application. */
    private fun sinWorkManager() {
        // The private static field is cleared by reflection, together with the delegate, so
        // getInstance cannot hand back the previous test's instance.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    /** This app becomes that person's phone: its own chat key (so its JID) and, for a resident, the session. */
    private fun telefonoDe(nombre: String, id: Long = 0, clave: String = "") {
        // Every phone shares this one preferences file. The key telefono-name-coto gives each
        // person a fixed identity within this run, so switching back to a name reconnects as the
        // same chat user.
        val prefs = app.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE).edit().putString("clave_chat", "telefono-$nombre-$coto")
        // An id of 0 makes this a booth phone and removes any resident access. Otherwise the
        // preferences are committed synchronously before the access is stored, so the next Vault
        // read sees both.
        if (id == 0L) prefs.remove("acceso").commit() else prefs.commit().also { Vault(app).guardarAcceso(cfg, Vault.Acceso(nombre, clave, false, false, id)) }
    }

    private fun <T> esperar(que: String, valor: () -> T?): T {
        // Each of the 600 rounds advances the main looper by 50 ms of fake time, checks the value
        // and then sleeps 50 ms of real time. That gives background chat and database work about
        // 30 seconds. The non-null value returns at once through the inline lambda.
        repeat(600) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); valor()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("No llegó: $que")
    }

    /** The call screen of intent, with the page loaded: returns what the page would send through its bridge. */
    private fun llamada(intent: Intent): Pair<TelefonoActivity, (String) -> Unit> {
        val a = Robolectric.buildActivity(TelefonoActivity::class.java, intent).setup().get()
        // The screen must have loaded its page before the bridge can be used.
        assertEquals(TelefonoActivity.PAGINA, shadowOf(a.web).lastLoadedUrl)
        val puente = shadowOf(a.web).getJavascriptInterface("Telefono")
        // The bridge object's class is not typed here, so its enviar(String) method is invoked by
        // reflection.
        return a to { m -> puente.javaClass.getMethod("enviar", String::class.java).invoke(puente, m) }
    }
    /**
     * Each poll examines only the most recent evaluated script, looking for the given fragment.
     */
    private fun alaPagina(a: TelefonoActivity, parte: String) = esperar(parte) { shadowOf(a.web).lastEvaluatedJavascript?.takeIf { parte in it } }
    /**
     * nextStartedActivity removes the intent it returns, so successive calls walk through the
     * started screens in order.
     */
    private fun siguiente(a: Activity) = esperar("la pantalla siguiente") { shadowOf(a).nextStartedActivity }

    @Test fun elEmpleadoDeCasetaEntraYLlamaAUnaCasaQueRecibeElAviso() {
        telefonoDe("Ana", ana, "1111")
        // The house-1 phone is prepared while it is this app's identity, and its chat connection
        // stays open after the identity switches to the booth below.
        val telefonoAna = TelefonoRepo.residente(app).apply { preparar(app) }
        telefonoDe("caseta")
        // A phone with a stored booth employee starts on the booth phone, which asks for the employee again.
        Vault(app).guardarEmpleado(cfg, "Luis", "5555")
        val inicio = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(inicio.isFinishing)
        val caseta = Robolectric.buildActivity(TelefonoCasetaActivity::class.java, siguiente(inicio)).setup().get()
        // Setup of the booth screen has already dropped the stored employee, which is why the
        // login below is required.
        assertNull(Vault(app).cargarEmpleado(cfg))
        Pantalla.escribir(caseta, "Nombre del empleado", "Luis")
        Pantalla.escribir(caseta, "Clave del empleado", "0000")
        Pantalla.tocar(caseta, "Entrar al teléfono")
        Pantalla.esperar(caseta, "no está habilitado como Administración")
        Pantalla.escribir(caseta, "Clave del empleado", "5555")
        Pantalla.tocar(caseta, "Entrar al teléfono")
        Pantalla.esperar(caseta, "Selecciona la casa.")
        // A successful login stores the employee again, with both flags false and the default id.
        assertEquals(Vault.Acceso("Luis", "5555", false, false), Vault(app).cargarEmpleado(cfg))
        Pantalla.elegir(caseta, "Casa 1 · Ana")
        Pantalla.tocar(caseta, "☎ Llamar")
        val (a, pagina) = llamada(siguiente(caseta))
        pagina("""{"tipo":"listo"}""")
        val fila = esperar("la llamada") { llamadas().singleOrNull() }
        // A booth call has house origin 0, the called house as destination, origin type CASETA and
        // starts ringing.
        assertEquals(listOf("0", "$casaAna", "CASETA", "SONANDO"), listOf("casa_origen", "casa_destino", "origen_tipo", "estado").map { fila.texto(it) })
        alaPagina(a, "\"canal\":\"ORIGEN\"")
        // Ana's phone, connected to the chat, gets the ring and queues it for TelefonoIncomingWorker.
        esperar("el aviso de la llamada") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("coto-llamada-${fila.texto("id")}").get().singleOrNull() }
        pagina("""{"tipo":"sdp","data":{"type":"offer","sdp":"v=0"}}""")
        // The caller's offer is stored as a signal on the ORIGEN channel of that call.
        esperar("la oferta") { db.query("SELECT datos FROM cotos_telefono_senales WHERE idllamada=%s AND canal='ORIGEN'", listOf(fila.texto("id"))).singleOrNull() }
        pagina("""{"tipo":"colgar"}""")
        // Hanging up finalizes the row and finishes the caller's screen.
        esperar("el fin") { llamadas().single().takeIf { it.texto("estado") == "FINALIZADA" } }
        assertTrue(a.isFinishing)
        telefonoAna.chat.cerrar()
    }

    @Test fun unaCasaLlamaALaOtraQueContestaAbreElChatYLaOtraCuelgaLuegoRechazaOtra() {
        telefonoDe("Ana", ana, "1111")
        // The house-1 phone is prepared once and then disconnected, so the ring for it must wait
        // until that phone reconnects.
        TelefonoRepo.residente(app).apply { preparar(app) }.chat.cerrar()
        telefonoDe("Beto", beto, "2222")
        val directorio = Robolectric.buildActivity(TelefonoDirectorioActivity::class.java).setup().get()
        Pantalla.esperar(directorio, "¿Con quién quieres comunicarte?")
        Pantalla.elegir(directorio, "Casa 1")
        Pantalla.tocar(directorio, "☎  Llamar a la casa seleccionada")
        val (llamaBeto, paginaBeto) = llamada(siguiente(directorio))
        paginaBeto("""{"tipo":"listo"}""")
        // The call row appears only after the page reports listo.
        val id = esperar("la llamada") { llamadas().singleOrNull() }.texto("id")
        paginaBeto("""{"tipo":"sdp","data":{"type":"offer","sdp":"v=0"}}""")
        // Ana's phone connects to the chat: the ring waiting there reaches TelefonoIncomingWorker, then Android.
        telefonoDe("Ana", ana, "1111")
        val chatAna = ChatCoto(app, Vault(app)).apply { mantener() }
        // allowIncomingCall yields the connection created by the app's service, which is the
        // Llamada type.
        val conexion = telecom.allowIncomingCall(esperar("la llamada entrante") { telecom.allIncomingCalls.lastOrNull() }) as CotoConnectionService.Llamada
        // The caller is shown by house number, here Casa 2, and the connection starts ringing.
        assertEquals(listOf(id, "Casa 2", Connection.STATE_RINGING), listOf(conexion.id, conexion.callerDisplayName, conexion.state))
        conexion.onShowIncomingCallUi()
        // The incoming-call notification is tagged llamada-<call id> with id 0.
        val aviso = avisos.getNotification("llamada-$id", 0)
        assertEquals("Llamada de Casa 2", shadowOf(aviso).contentTitle)
        // The notification's first action carries the intent that opens the answering screen.
        val (contesta, paginaAna) = llamada(shadowOf(aviso.actions[0].actionIntent).savedIntent)
        paginaAna("""{"tipo":"listo"}""")
        alaPagina(contesta, "\"contestar\":true")
        paginaAna("""{"tipo":"contestar"}""")
        // Answering makes the Telecom connection active, marks the row ACEPTADA and removes the
        // ringing notification.
        esperar("la llamada contestada en Android") { conexion.takeIf { it.state == Connection.STATE_ACTIVE } }
        assertEquals("ACEPTADA", llamadas().single().texto("estado"))
        assertNull(avisos.getNotification("llamada-$id", 0))
        // The offer already sent by Beto's page reaches Ana's; her answer reaches Beto's.
        alaPagina(contesta, "\"type\":\"offer\"")
        paginaAna("""{"tipo":"sdp","data":{"type":"answer","sdp":"v=0"}}""")
        alaPagina(llamaBeto, "\"type\":\"answer\"")
        paginaAna("""{"tipo":"chat"}""")
        val chat = siguiente(contesta)
        // A default of -9 makes any missing extra fail the comparison. casa is the other house and
        // casa_propia is this phone's house.
        assertEquals(listOf(coto, casaBeto, casaAna), listOf("coto", "casa", "casa_propia").map { chat.getLongExtra(it, -9) })
        // Beto hangs up: Ana's screen and her call in Android end too.
        paginaBeto("""{"tipo":"colgar"}""")
        esperar("el fin en el teléfono de Ana") { contesta.takeIf { it.isFinishing && conexion.state == Connection.STATE_DISCONNECTED } }
        // A second call, rejected from Android's call screen.
        telefonoDe("Beto", beto, "2222")
        // The second call is created through the repository as house 2, with no screen involved.
        val otra = TelefonoRepo.residente(app).crearResidente(coto, casaAna).id
        telefonoDe("Ana", ana, "1111")
        // The ring is delivered to Telecom directly rather than through the chat.
        CotoConnectionService.avisada(app, otra)
        val rechazada = telecom.allowIncomingCall(esperar("la segunda llamada") { telecom.allIncomingCalls.getOrNull(1) }) as CotoConnectionService.Llamada
        // Rejecting from Android's screen must both mark the row RECHAZADA and disconnect the
        // connection.
        rechazada.onReject()
        esperar("el rechazo") { llamadas().last().takeIf { it.texto("estado") == "RECHAZADA" } }
        esperar("el cierre") { rechazada.takeIf { it.state == Connection.STATE_DISCONNECTED } }
        chatAna.cerrar()
    }

    @Test fun elBloqueoDelVigilanteTerminaLaLlamadaEnCurso() {
        telefonoDe("Ana", ana, "1111")
        TelefonoRepo.residente(app).apply { preparar(app) }.chat.cerrar()
        telefonoDe("Beto", beto, "2222")
        val controlador = Robolectric.buildActivity(TelefonoActivity::class.java, Intent(app, TelefonoActivity::class.java)
            .putExtra("saliente_residente", true).putExtra("coto", coto).putExtra("casa_destino", casaAna)).setup()
        val puente = shadowOf(controlador.get().web).getJavascriptInterface("Telefono")
        puente.javaClass.getMethod("enviar", String::class.java).invoke(puente, """{"tipo":"listo"}""")
        esperar("la llamada") { llamadas().singleOrNull() }
        // This phone also has a call ringing in Android.
        CotoConnectionService.entrante(app, "f".repeat(32), "Caseta")
        // This Telecom call has a 32-character id and no call row; the test checks that the block
        // disconnects it as well.
        val sonando = telecom.allowIncomingCall(telecom.allIncomingCalls.last())
        // The watchdog checks again on resume: the test community has no valid licence, so it blocks.
        VigilanciaAccesoCoto.reanudar()
        // Pausing and resuming the screen makes the watchdog check again now that reanudar has
        // released it.
        controlador.pause().resume()
        // The block screen is looked for among activities started on the application.
        val bloqueo = esperar("la pantalla de bloqueo") { shadowOf(app).nextStartedActivity }
        assertEquals(AccesoSuspendidoActivity::class.java.name, bloqueo.component!!.className)
        // The block cancels the active call row, finishes its screen and disconnects the other
        // ringing connection.
        esperar("la llamada cancelada") { llamadas().single().takeIf { it.texto("estado") == "CANCELADA" } }
        assertTrue(controlador.get().isFinishing)
        assertEquals(Connection.STATE_DISCONNECTED, sonando!!.state)
    }
}
