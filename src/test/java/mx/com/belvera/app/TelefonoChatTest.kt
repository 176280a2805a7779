/*
 * Robolectric tests of house-to-house messaging, call blocking, the community board and push
 * routing, run against the shared test database and a live chat server. datos seeds a fresh
 * community with two clients and their houses, points TelefonoRepo at the database, saves the
 * connection in Vault and installs a WorkManager that runs each job at once. limpiar deletes every
 * row tied to that community and the two clients. Which person a phone belongs to comes from
 * Vault: telefonoDe drops the stored chat key and saves that person's session, so each switch
 * yields a new chat identity. esperar polls the main looper for results that arrive from other
 * threads.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import mx.com.belvera.shared.Usuario
import mx.com.nornelia.inmueblespush.InmueblesPush
import mx.com.nornelia.serviciospush.ServiciosPush
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat between houses over the real chat server (stubs/prosody.sh), the call block, the board and the pushes. */
@RunWith(RobolectricTestRunner::class)
class TelefonoChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = BaseDePrueba.sql()
    private val cfg = BaseDePrueba.conexion()
    /**
     * Ids generated by datos on each run, so no test depends on fixed ids.
     */
    private var coto = 0L; private var ana = 0L; private var beto = 0L; private var casaAna = 0L; private var casaBeto = 0L
    /**
     * A getter, so each use reads the notification manager's shadow afresh.
     */
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    /**
     * Returns the generated key of the insert.
     */
    private fun alta(sql: String, p: List<Any?>) = db.execute(sql, p).insertID

    @Before fun datos() {
        // TelefonoRepo gets its database through this function, so replacing it points the
        // repository at the test connection.
        TelefonoRepo.base = { db }
        coto = alta("INSERT INTO generales(empresa) VALUES('Coto del chat')", emptyList())
        // Each client's mobile key is the same four digits later passed in that person's Vault
        // session.
        ana = alta("INSERT INTO clientes(nombre,clave_movil) VALUES('Ana',AES_ENCRYPT('1111','AES_KEY_PLACEHOLDER'))", emptyList())
        beto = alta("INSERT INTO clientes(nombre,clave_movil) VALUES('Beto',AES_ENCRYPT('2222','AES_KEY_PLACEHOLDER'))", emptyList())
        casaAna = alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa,lote,activo) VALUES(%s,%s,'1','1',1)", listOf(coto, ana))
        casaBeto = alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa,lote,activo) VALUES(%s,%s,'2','2',1)", listOf(coto, beto))
        Vault(app).guardar(cfg)
        // A WorkManager of this test's application that runs each work as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun limpiar() {
        // Every table filtered by idcoto is emptied for this community before the two clients and
        // the community row are removed.
        for (t in listOf("cotos_telefono_mensajes", "cotos_telefono_dispositivos", "cotos_telefono_bloqueos", "cotos_propiedades", "cotos_comunidad_perfiles",
            "cotos_comunidad_anuncios", "cotos_comunidad_conversaciones", "cotos_comunidad_mensajes", "cotos_publicidad_configuracion", "cotos_publicidad_usuarios"))
            db.execute("DELETE FROM $t WHERE idcoto=%s", listOf(coto))
        db.execute("DELETE FROM clientes WHERE id IN (%s,%s)", listOf(ana, beto))
        db.execute("DELETE FROM generales WHERE id=%s", listOf(coto))
    }

    /** This phone becomes another one: a new chat key (so a new JID) and that person's session. */
    private fun telefonoDe(id: Long, nombre: String, clave: String) {
        // commit, not apply, so the key is gone before the next Vault reads the preferences.
        app.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE).edit().remove("clave_chat").commit()
        Vault(app).guardarAcceso(cfg, Vault.Acceso(nombre, clave, false, false, id))
    }

    private fun <T> esperar(que: String, valor: () -> T?): T {
        // 600 polls 50 ms apart allow about 30 seconds; each poll first runs what is queued on the
        // main looper, so posted callbacks can produce the value.
        repeat(600) { shadowOf(Looper.getMainLooper()).idle(); valor()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("No llegó: $que")
    }

    /** A new phone asks for its chat key on two threads at its first login (the kept connection and the push registration). */
    @Test fun dosHilosQuePidenLaClaveDelChatALaVezRecibenLaMisma() {
        // Fifty rounds raise the chance that the two threads really overlap.
        repeat(50) {
            app.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE).edit().remove("clave_chat").commit()
            // Both futures block on this latch, so they call claveChat as close together as
            // possible.
            val salida = CountDownLatch(1)
            val claves = List(2) { CompletableFuture.supplyAsync { salida.await(); Vault(app).claveChat() } }
            salida.countDown()
            // Each round starts with no stored key, so both threads race to create one and must
            // end up with the same key.
            assertEquals(claves[0].get(), claves[1].get())
        }
    }

    /** At that first login both of the new phone's connections find no chat account and create it at the same moment. */
    @Test fun dosConexionesDeUnTelefonoNuevoEntranAunqueAmbasCreenSuCuenta() {
        app.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE).edit().remove("clave_chat").commit()
        // Two ChatCoto instances, each with its own Vault object for the same application, and the
        // stored key removed beforehand.
        val chats = List(2) { ChatCoto(app, Vault(app)) }
        val salida = CountDownLatch(1)
        val entradas = chats.map { CompletableFuture.runAsync { salida.await(); it.mantener() } }
        salida.countDown()
        // get rethrows any failure of mantener, which fails the test; both chats are closed either
        // way.
        try { entradas.forEach { it.get() } } finally { chats.forEach { it.cerrar() } }
    }

    @Test fun unMensajeDeUnaCasaLlegaPorElChatALaOtraComoAvisoYEnSuConversacion() {
        telefonoDe(beto, "Beto", "2222")
        // Beto's phone is taken and prepared while his session is the saved one, before the
        // session switches to Ana.
        val telefonoBeto = TelefonoRepo.residente(app).apply { preparar(app) }
        telefonoDe(ana, "Ana", "1111")
        val chatAna = Robolectric.buildActivity(TelefonoChatActivity::class.java,
            Intent(app, TelefonoChatActivity::class.java).putExtra("coto", coto).putExtra("casa", casaBeto)).setup()
        Pantalla.esperar(chatAna.get(), "Todavía no hay mensajes")
        // Beto's house appears as Casa 2, from its numero_casa.
        assertTrue(Pantalla.textos(chatAna.get()).contains("Casa 2"))
        // The message reaches Beto's phone, which has Beto's session.
        Vault(app).guardarAcceso(cfg, Vault.Acceso("Beto", "2222", false, false, beto))
        Pantalla.escribir(chatAna.get(), "Escribe un mensaje", "Hola, vecino")
        Pantalla.tocar(chatAna.get(), "➤ Enviar")
        // The screen confirms that the notice was sent.
        Pantalla.esperar(chatAna.get(), "aviso enviado")
        // Exactly one message is stored for the community; its id names the notification.
        val id = db.query("SELECT id FROM cotos_telefono_mensajes WHERE idcoto=%s", listOf(coto)).single().texto("id")
        // The notification arrives asynchronously, tagged coto-chat- plus the message id, with id
        // 0.
        val aviso = esperar("el aviso") { avisos.getNotification("coto-chat-$id", 0) }
        // The title names the sender's house and person, Casa 1 · Ana.
        assertEquals("Mensaje de Casa 1 · Ana", shadowOf(aviso).contentTitle)
        assertEquals("Hola, vecino", shadowOf(aviso).contentText)
        // Ana's screen is torn down before Beto's opens.
        chatAna.pause().stop().destroy()
        // Beto opens the chat from the notice: the message is in the conversation.
        val chatBeto = Robolectric.buildActivity(TelefonoChatActivity::class.java, shadowOf(aviso.contentIntent).savedIntent).setup()
        Pantalla.esperar(chatBeto.get(), "Hola, vecino")
        telefonoBeto.chat.cerrar()
    }

    @Test fun unaCuentaBloqueaYDesbloqueaLasLlamadasDeOtraCasaDesdeElDirectorio() {
        telefonoDe(beto, "Beto", "2222")
        val directorio = Robolectric.buildActivity(TelefonoDirectorioActivity::class.java).setup().get()
        Pantalla.esperar(directorio, "¿Con quién quieres comunicarte?")
        Pantalla.elegir(directorio, "Casa 1")
        // The same steps run twice, first blocking and then unblocking, each confirmed by its
        // message, so the account ends with calls allowed, as the next assertion checks.
        for ((accion, aviso) in listOf("Bloquear" to "Llamadas bloqueadas para tu cuenta", "Desbloquear" to "Llamadas permitidas")) {
            Pantalla.tocar(directorio, "⛔ Bloquear / desbloquear llamadas de esta casa")
            Pantalla.esperar(directorio, "llamadas de Casa 1")
            Pantalla.tocar(directorio, accion)
            Pantalla.esperar(directorio, aviso)
        }
        val repo = TelefonoRepo.residente(app)
        assertFalse(repo.casaBloqueada(coto, casaAna))
        // The block is then set directly through the repository and read back.
        repo.bloquearCasa(coto, casaAna, true)
        assertTrue(repo.casaBloqueada(coto, casaAna))
        // The block is Beto's alone: Ana's account blocks nothing.
        telefonoDe(ana, "Ana", "1111")
        assertFalse(TelefonoRepo.residente(app).casaBloqueada(coto, casaAna))
    }

    @Test fun enElTableroUnVecinoPublicaYOtroLeEscribe() {
        // One host activity shows each neighbour's board in turn.
        val anfitrion = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        fun tablero(u: Usuario): ChatCoto {
            // Each board user gets a fresh chat key, and with it a JID of their own.
            app.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE).edit().remove("clave_chat").commit()
            val chat = ChatCoto(app, Vault(app))
            // The repository and ComunidadAvisos share the same chat, and the board shows on the
            // host activity.
            PantallaComunidad(anfitrion, ComunidadLocalRepository(db, coto, "TITULAR:${u.id}", u.nombre, chat.jid, u.tipo, chat),
                ComunidadAvisos(app, db, coto, u, chat, Vault(app)), "VECINO") {}.mostrar()
            Pantalla.esperar(anfitrion, "Anuncios activos")
            return chat
        }
        val chatAna = tablero(Usuario(ana, "Ana"))
        Pantalla.tocar(anfitrion, "＋ Publicar anuncio")
        Pantalla.escribir(anfitrion, "Título", "Bicicleta")
        Pantalla.escribir(anfitrion, "Descripción", "Rodada 26")
        Pantalla.escribir(anfitrion, "Contacto", "Ana")
        Pantalla.tocar(anfitrion, "Guardar borrador")
        // Saving leaves the advert as a draft.
        Pantalla.esperar(anfitrion, "BORRADOR")
        Pantalla.tocar(anfitrion, "Enviar a revisión")
        Pantalla.esperar(anfitrion, "Enviado a revisión")
        // The host's administration authorizes it.
        assertEquals(1, db.execute("UPDATE cotos_comunidad_anuncios SET estado='ACTIVO' WHERE idcoto=%s AND estado='PENDIENTE'", listOf(coto)).filas)
        // The open dialog is dismissed before Beto's board replaces the screen.
        Pantalla.dialogo()!!.dismiss()
        val chatBeto = tablero(Usuario(beto, "Beto"))
        // Beto sees Ana's advert once it is active.
        Pantalla.esperar(anfitrion, "Bicicleta")
        Pantalla.tocar(anfitrion, "Ver")
        Pantalla.esperar(anfitrion, "💬 Escribir al anunciante")
        Pantalla.tocar(anfitrion, "💬 Escribir al anunciante")
        Pantalla.esperar(anfitrion, "Escribe un mensaje")
        Pantalla.escribir(anfitrion, "Escribe un mensaje", "¿Sigue disponible?")
        Pantalla.tocar(anfitrion, "➤ Enviar")
        // The sent message is shown prefixed with the sender's name.
        Pantalla.esperar(anfitrion, "Beto: ¿Sigue disponible?")
        val conversacion = db.query("SELECT id FROM cotos_comunidad_conversaciones WHERE idcoto=%s", listOf(coto)).single().texto("id")
        // One conversation exists for the community, and its single message has xmpp_enviado set
        // to 1.
        assertEquals("1", db.query("SELECT xmpp_enviado FROM cotos_comunidad_mensajes WHERE conversacion=%s", listOf(conversacion)).single().texto("xmpp_enviado"))
        // Ana's phone, connected to the chat, is told.
        assertNotNull(esperar("el aviso del tablero") { avisos.getNotification("comunidad-$conversacion", 0) })
        chatAna.cerrar(); chatBeto.cerrar()
    }

    @Test fun cadaTipoDePushLlegaASuReceptor() {
        telefonoDe(ana, "Ana", "1111")
        // The push service is built by Robolectric and fed messages directly through
        // onMessageReceived.
        val servicio = Robolectric.setupService(PushCoto::class.java)
        fun push(vararg d: Pair<String, String>) = servicio.onMessageReceived(RemoteMessage.Builder("belvera").setData(d.toMap()).build())
        val solicitud = "0123456789abcdef0123456789abcdef"
        // A cotos_aviso push becomes a notification tagged with the solicitud value.
        push("tipo" to "cotos_aviso", "coto" to "$coto", "solicitud" to solicitud, "titulo" to "LLEGÓ TU VISITA", "mensaje" to "Te esperan en caseta")
        assertEquals("LLEGÓ TU VISITA", shadowOf(avisos.getNotification(solicitud, 0)).contentTitle)
        push("tipo" to "cotos_chat", "coto" to "$coto", "id" to solicitud, "remitente" to "x@mensajeria.example/belvera")
        // A cotos_chat push enqueues unique work named after the message id, and exactly one such
        // work exists.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("coto-chat-$solicitud").get().size)
        // The services registration for this JID is saved before its push arrives.
        ServiciosPush.recibirRegistro(app, JSONObject().put("dispositivo", "d1").put("secreto", "s").put("jid", "ana@mensajeria.example").toString())
        push("tipo" to "servicios_aviso", "jid" to "ana@mensajeria.example", "cotizacion" to solicitud, "mensaje" to "Tu cotización está lista")
        // The notice's intent carries the quotation as an extra.
        assertEquals(solicitud, shadowOf(avisos.getNotification("servicios-$solicitud", 0).contentIntent).savedIntent.getStringExtra("cotizacion"))
        // The board's registration comes from the inmuebles service, through ComunidadAvisos.
        val chat = ChatCoto(app, Vault(app))
        ComunidadAvisos(app, db, coto, Usuario(ana, "Ana"), chat, Vault(app)).registrar(JSONObject().put("dispositivo", "d2"))
        chat.cerrar()
        // The push is addressed to the JID of the chat that registered.
        push("tipo" to "comunidad_mensaje", "jid" to chat.jid, "conversacion" to solicitud, "mensaje" to "Beto: hola")
        assertEquals("Beto: hola", shadowOf(avisos.getNotification("comunidad-$solicitud", 0)).contentText)
        // A push for another phone's JID is dropped.
        push("tipo" to "comunidad_mensaje", "jid" to "otro@mensajeria.example", "conversacion" to "otra", "mensaje" to "no")
        assertEquals(null, avisos.getNotification("comunidad-otra", 0))
        // InmueblesPush.recibir returns false for an unknown tipo.
        assertFalse(InmueblesPush.recibir(app, mapOf("tipo" to "otro")))
    }
}
