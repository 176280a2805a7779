/*
 * Exercises the emergency features under Robolectric against the test database and a community
 * service stub. filas seeds two residents with active houses and one ADMIN employee registered for
 * this run's coto, and grants the notification and location permissions. inicio saves a Vault
 * session and mounts the emergency home card in a bare ComponentActivity. The tests cover holding
 * SOS through to closing the emergency, the emergency push that only other houses act on, and
 * publishing and withdrawing notices while the phone's session changes.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import mx.com.belvera.app.Pantalla.escribir
import mx.com.belvera.app.Pantalla.tocar
import mx.com.belvera.shared.Usuario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** SOS, the emergency screen, the push to the other phones and the community notices, against stubs/api_comunidad.py. */
@RunWith(RobolectricTestRunner::class)
class EmergenciasTest {
    private val db = BaseDePrueba.sql()
    private val cfg = BaseDePrueba.conexion()
    /**
     * Vault, EmergenciasRepo and the notification and location shadows all use this one
     * application context.
     */
    private val app = RuntimeEnvironment.getApplication()
    // The service keeps its emergencies and notices while it runs: each run takes a coto of its own.
    private val coto = 900_000L + System.nanoTime() % 100_000
    /**
     * Set in filas before each test.
     */
    private lateinit var ana: Usuario
    private lateinit var beto: Usuario
    private lateinit var admin: Usuario

    /**
     * Returns the generated id of the inserted row.
     */
    private fun alta(sql: String, vararg p: Any?) = db.execute(sql, p.toList()).insertID

    @Before
    fun filas() {
        // limpiar deletes clients and employees by name suffix, not by coto. Calling it first
        // therefore also removes those left by an earlier interrupted run.
        limpiar()
        // Creates a client with an encrypted password and gives it an active house in this coto.
        fun titular(nombre: String, clave: String, casa: String) = Usuario(
            alta("INSERT INTO clientes(nombre,clave_movil) VALUES (%s,AES_ENCRYPT(%s,'AES_KEY_PLACEHOLDER'))", nombre, clave), nombre
        ).also { alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa,activo) VALUES (%s,%s,%s,1)", coto, it.id, casa) }
        ana = titular("Ana Emergencia", "1111", "12")
        beto = titular("Beto Emergencia", "2222", "14")
        // An employee with empresa set to this coto and tipo ADMIN. inicio turns the tipo into the
        // admin flag of Vault.Acceso.
        admin = Usuario(alta("INSERT INTO empleados(nombre,codigo) VALUES ('Lidia Emergencia',AES_ENCRYPT('3333','CLAVE_AES_EMPLEADO'))"),
            "Lidia Emergencia", empresa = coto, tipo = "ADMIN")
        // Registers the employee as an active administrator of this coto.
        alta("INSERT INTO cotos_admin_app(idcoto,idempleado,activo) VALUES (%s,%s,1)", coto, admin.id)
        // Granted up front, so notifications and the location fix need no prompts during the
        // tests.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun limpiar() {
        // All statements take the same one-element list. The clients and employees deletes use
        // "%s>0" to consume it, a condition that holds for any positive coto.
        for (sql in listOf(
            "DELETE FROM cotos_propiedades WHERE idcoto=%s", "DELETE FROM cotos_emergencias WHERE idcoto=%s",
            "DELETE FROM cotos_emergencia_preferencias WHERE idcoto=%s",
            "DELETE FROM clientes WHERE nombre LIKE '% Emergencia' AND %s>0", "DELETE FROM empleados WHERE nombre LIKE '% Emergencia' AND %s>0",
            "DELETE FROM cotos_admin_app WHERE idcoto=%s",
        )) db.execute(sql, listOf(coto))
    }

    /** Logs in as the app does (Vault) and mounts the home card as MainActivity does. */
    private fun inicio(u: Usuario, clave: String): ComponentActivity {
        Vault(app).guardar(cfg)
        // The fourth argument marks an administrator, and it is true only for a user of tipo
        // ADMIN.
        Vault(app).guardarAcceso(cfg, Vault.Acceso(u.nombre, clave, false, u.tipo == "ADMIN", u.id))
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val body = Ui.col(a)
        // Wraps the column in a ScrollView as the content view, and montar fills that column.
        a.setContentView(ScrollView(a).apply { addView(body) })
        EmergenciasInicio.montar(a, body, cfg, coto, u)
        return a
    }

    /** Waits (moving the clock, so the screens' polling runs) until the text shows. */
    private fun esperar(a: Activity, texto: String): List<String> {
        // Each round advances the virtual clock by 250 ms, so timed refreshes fire. That gives up
        // to 200 rounds, or 50 s of screen time, before failing with the texts that were shown.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Pantalla.textos(a).let { t -> if (t.any { texto in it }) return t }
            Thread.sleep(30)
        }
        throw AssertionError("'$texto' no apareció en: ${Pantalla.textos(a)}")
    }

    /**
     * Returns the view and all its descendants, each parent before its children.
     */
    private fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun sosAbreLaEmergenciaChatUbicacionYCierre() {
        val a = inicio(ana, "1111")
        esperar(a, "Emergencia · Ayuda de mi comunidad")
        // Hold SOS for the chosen time (4 s by default).
        val sos = vistas(a.window.decorView).filterIsInstance<BotonPanico>().single()
        val t = SystemClock.uptimeMillis()
        // Only a DOWN event is sent. Advancing the looper by TiempoPanico.segundos then stands in
        // for holding the finger down that long.
        sos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TiempoPanico.segundos(a).toLong()))
        var abrir = shadowOf(a).nextStartedActivity
        // Polls up to 100 more times, 50 ms apart, for the started activity.
        repeat(100) { if (abrir == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); abrir = shadowOf(a).nextStartedActivity } }
        assertEquals(EmergenciaActivity::class.java.name, abrir.component?.className)
        // The button must have left its sending state once the screen has opened.
        assertFalse(sos.enviando)
        // The author's phone has a fix: the screen shares it by itself.
        val gestor = app.getSystemService(LocationManager::class.java)
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A 12 m accuracy appears as "precisión aproximada: 12 m". Both time fields are set to now
        // so the fix counts as current.
        shadowOf(gestor).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 20.67; longitude = -103.35; accuracy = 12f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Built from the intent SOS started, so the screen opens on that emergency.
        val e = Robolectric.buildActivity(EmergenciaActivity::class.java, abrir).setup().get()
        esperar(e, "Casa 12 · Ana Emergencia\nSolicita ayuda")
        esperar(e, "precisión aproximada: 12 m")
        escribir(e, "Escribe al grupo…", "Estoy en la puerta")
        tocar(e, "Enviar")
        esperar(e, "Estoy en la puerta")
        tocar(e, "Silenciar en este teléfono")
        assertEquals("Sonido detenido. La emergencia sigue activa.", ShadowToast.getTextOfLatestToast())
        tocar(e, "Finalizar emergencia")
        escribir(e, "Motivo (opcional)", "Falsa alarma")
        tocar(e, "Finalizar y archivar")
        esperar(e, "Emergencia finalizada · Falsa alarma")
        // Exactly one emergency by Ana exists in this coto, and it is closed.
        assertEquals(listOf(mapOf("estado" to "CERRADA")),
            db.query("SELECT estado FROM cotos_emergencias WHERE idcoto=%s AND autor_id=%s", listOf(coto, ana.id)))
        // The history on the home card lists it as closed.
        tocar(a, Pantalla.textos(a).first { it.startsWith("Emergencias") })
        tocar(a, "Historial de emergencias")
        esperar(a, "OK Casa 12")
    }

    @Test
    fun elPushDeOtraCasaAvisaConSirenaYAlAutorNo() {
        Vault(app).guardar(cfg)
        Vault(app).guardarAcceso(cfg, Vault.Acceso(ana.nombre, "1111", false, false, ana.id))
        // Activates an emergency for Ana's property, and id is the event id from the returned
        // JSON.
        val id = EmergenciasRepo.preparar(app, cfg, coto, ana).activar(db.query(
            "SELECT id FROM cotos_propiedades WHERE idcliente=%s", listOf(ana.id)).single().texto("id").toLong()).getString("id")
        // With a synchronous executor, the workers run on the thread that enqueues them.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val servicio = Robolectric.setupService(PushCoto::class.java)
        val push = RemoteMessage.Builder("belvera").setData(mapOf("tipo" to "cotos_emergencia", "coto" to "$coto", "evento" to id, "clase" to "PANICO", "referencia" to id)).build()
        val gestor = app.getSystemService(NotificationManager::class.java)!!
        val avisos = shadowOf(gestor)
        // Remembers the work already present, delivers the push and waits, up to 400 rounds of 50
        // ms, for new work under the unique name to finish. It then returns the notification
        // tagged emergencia-id, or null if none was posted.
        fun avisar(): android.app.Notification? {
            fun trabajos() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ec-emergencia-${cfg.id}-PANICO-$id").get()
            val antes = trabajos().map { it.id }
            servicio.onMessageReceived(push)
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (trabajos().any { it.id !in antes && it.state.isFinished }) return avisos.getNotification("emergencia-$id", 0)
                Thread.sleep(50)
            }
            throw AssertionError("El aviso no terminó")
        }
        // The author's own phone gets no alert.
        assertEquals(null, avisar())
        // Beto's phone: his session, the home card already opened once (preparar).
        Vault(app).guardarAcceso(cfg, Vault.Acceso(beto.nombre, "2222", false, false, beto.id))
        // Beto has to prepare the card once before the push, as opening it would.
        EmergenciasRepo.preparar(app, cfg, coto, beto)
        val n = avisar()!!
        // The alert goes to the emergency channel and names the author's house.
        assertEquals(EmergenciaAvisos.CANAL, n.channelId)
        assertEquals("🚨 Ayuda · Casa 12", n.extras.getString("android.title"))
        val abrir = shadowOf(n.contentIntent).savedIntent
        assertEquals(id, abrir.getStringExtra("emergencia"))
        // The tap opens the emergency with the siren requested.
        assertTrue(abrir.getBooleanExtra("sonar", false))
        // The channel's sound is the app's raw sirena_coto resource.
        assertTrue(gestor.getNotificationChannel(EmergenciaAvisos.CANAL).sound.toString().endsWith("raw/sirena_coto"))
    }

    @Test
    fun laAdministracionPublicaYRetiraAvisosYUnVecinoNo() {
        val a = inicio(admin, "3333")
        // esperar returns the texts shown, and the one holding "Publicar aviso" is tapped.
        tocar(a, esperar(a, "Publicar aviso del coto").first { "Publicar aviso" in it })
        escribir(a, "Ejemplo: Hoy hay posada", "Posada")
        escribir(a, "Detalles del aviso", "Sábado a las 8 en la casa club")
        tocar(a, "Publicar")
        // The counter in the notices header rises to 1.
        esperar(a, "Avisos del coto · 1")
        esperar(a, "Sábado a las 8 en la casa club")
        // A resident sees the notice but cannot publish or withdraw it.
        val vecino = inicio(beto, "2222")
        val textos = esperar(vecino, "Sábado a las 8 en la casa club")
        assertFalse(textos.toString(), textos.any { "Publicar aviso" in it || "Retirar aviso" in it })
        // Settings: the resident stops taking part (PreferenciasEmergencia).
        tocar(vecino, "Ajustes")
        tocar(vecino, "Participar en emergencias")
        // The option's full label varies, so the text starting with "No participar" is tapped.
        tocar(vecino, esperar(vecino, "No participar y ocultar SOS").first { it.startsWith("No participar") })
        esperar(vecino, "Emergencia · Ayuda")
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("Preferencia guardada.", ShadowToast.getTextOfLatestToast())
        // The service now records that Beto does not take part.
        assertEquals(false, EmergenciasRepo.desde(app, coto).inicio().getBoolean("participa"))
        val evento = EmergenciasRepo.desde(app, coto).inicio().getJSONArray("eventos").getJSONObject(0)
        // Calls retirar directly under Beto's session. The service must refuse it with the
        // administration message.
        val rechazo = runCatching { EmergenciasRepo.desde(app, coto).call("retirar", JSONObject().put("id", evento.getString("id"))) }
        assertEquals("Sólo la administración publica y retira avisos del coto.", rechazo.exceptionOrNull()?.message)
        // Back to the administration: withdraw it. The first time the phone's session changes between the
        // withdrawal and the panel's reload, which then fails with a message.
        Vault(app).guardarAcceso(cfg, Vault.Acceso(admin.nombre, "3333", false, true, admin.id))
        // Withdraws the notice with the admin session restored.
        tocar(a, "Retirar aviso")
        tocar(a, "Retirar")
        // Polls the service, up to 500 rounds of 20 ms, until the notice list is empty, while the
        // main looper has not yet run the panel's reload.
        for (i in 0 until 500) if (EmergenciasRepo.desde(app, coto).inicio().getJSONArray("eventos").length() > 0) Thread.sleep(20) else break
        // Switching to Beto before idling means the reload runs under a different session, which
        // produces the toast below.
        Vault(app).guardarAcceso(cfg, Vault.Acceso(beto.nombre, "2222", false, false, beto.id))
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("La sesión cambió. Vuelve a abrir esta pantalla.", ShadowToast.getTextOfLatestToast())
        Vault(app).guardarAcceso(cfg, Vault.Acceso(admin.nombre, "3333", false, true, admin.id))
        // The second try reloads under the same admin session, so the header with the notices
        // disappears.
        tocar(a, "Retirar aviso")
        tocar(a, "Retirar")
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        assertFalse(Pantalla.textos(a).any { "Avisos del coto" in it })
        // The same on opening the card: access is granted, then the panel fails.
        ShadowToast.reset()
        val b = inicio(admin, "3333")
        // Once access is granted its continuation waits on the main thread, and the session changes.
        shadowOf(Looper.getMainLooper()).idle()
        // Waits while the looper is idle, up to 500 rounds of 10 ms, until granting access posts
        // its continuation to the main thread.
        repeat(500) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        // The session changes before that continuation runs, so loading the panel ends with the
        // session message.
        Vault(app).guardarAcceso(cfg, Vault.Acceso(beto.nombre, "2222", false, false, beto.id))
        esperar(b, "La sesión cambió. Vuelve a abrir esta pantalla.")
    }
}
