/*
 * Runs MainActivity under Robolectric against the shared test database. It seeds clients, houses,
 * caseta notices and access points under a community id of its own, drives the screens with the
 * Pantalla helpers and asserts on the texts shown. enBase builds the activity and then overwrites
 * its db, community and session fields by reflection, so rows must be seeded before the screens
 * read them. After each test, limpiar deletes every row keyed by this coto and every client
 * collected in clientes, and empties FileProvider's static cache.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import mx.com.belvera.app.Pantalla.elegir
import mx.com.belvera.app.Pantalla.escribir
import mx.com.belvera.app.Pantalla.esperar
import mx.com.belvera.app.Pantalla.tocar
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.Usuario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Caseta notices and visitor passes from MainActivity's menu, against the test database. */
@RunWith(RobolectricTestRunner::class)
class AvisosYPasesTest {
    /**
     * A CotoSql straight over the server. All seeding and checks go through it, and enBase injects
     * this same instance into MainActivity, so the screens see exactly these rows.
     */
    private val db = BaseDePrueba.sql()
    // A fresh community id per run, so rows of an earlier run never meet this one.
    private val coto = 1_000_000L + (System.nanoTime() % 800_000L)
    /**
     * Ids of the clients inserted by cliente. limpiar deletes clients by id, since their rows are
     * not filtered by coto.
     */
    private val clientes = mutableListOf<Long>()
    /**
     * Format for DATETIME columns written as strings: a notice at 10:00 on a day is stored as that
     * day's date followed by "10:00:00".
     */
    private val formato = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Runs after each test, even a failed one. It removes the notices, passes, access points and
     * houses of this coto, then its generales row, then the collected clients.
     */
    @After fun limpiar() {
        listOf("cotos_caseta_avisos", "cotos_pases_qr", "cotos_pases_accesos", "cotos_propiedades").forEach { db.execute("DELETE FROM $it WHERE idcoto=%s", listOf(coto)) }
        db.execute("DELETE FROM generales WHERE id=%s", listOf(coto))
        clientes.forEach { db.execute("DELETE FROM clientes WHERE id=%s", listOf(it)) }
        // FileProvider keeps each authority's folders in a static map, but every test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Binds the vararg values in order to the %s placeholders and returns the generated id of the
     * inserted row.
     */
    private fun alta(sql: String, vararg p: Any?) = db.execute(sql, p.toList()).insertID
    /**
     * Records the id in clientes before returning it, so cleanup still finds the client if a later
     * step fails. The server encrypts the password "clave1", the same password that enBase pairs
     * with the session.
     */
    private fun cliente(nombre: String) = alta("INSERT INTO clientes(nombre,clave_movil) VALUES(%s,AES_ENCRYPT('clave1','CLAVE_AES_MOVIL'))", nombre).also { clientes += it }
    /**
     * Returns the property id, which aviso takes as idpropiedad, to tie a notice to that house.
     */
    private fun casa(cliente: Long, numero: String) = alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa) VALUES(%s,%s,%s)", coto, cliente, numero)
    /**
     * Every notice gets operator 1. The tests pass casa 0 for a notice tied to no house, and they
     * expect any resident to see that notice.
     */
    private fun aviso(titulo: String, mensaje: String, creado: LocalDateTime, casa: Long, categoria: String, solicitud: String) =
        alta("INSERT INTO cotos_caseta_avisos(idcoto,titulo,mensaje,creado,solicitud,idpropiedad,idoperador,categoria) VALUES(%s,%s,%s,%s,%s,%s,1,%s)",
            coto, titulo, mensaje, creado.format(formato), solicitud, casa, categoria)

    /**
     * MainActivity at the demo's menu, then pointed at the test database as [u]: a server's licence keeps
     * the test database out of the menu, so its db, community and session are set in place.
     */
    private fun enBase(u: Usuario): ActivityController<MainActivity> {
        // INSERT IGNORE lets enBase run twice in one test, as the first test does, without failing
        // on the existing generales row.
        db.execute("INSERT IGNORE INTO generales(id,empresa) VALUES(%s,'Los Pinos')", listOf(coto))
        // Stores the current time under consulta in belvera_actualizaciones before the activity
        // starts. Every MainActivity launch in these tests does the same.
        RuntimeEnvironment.getApplication().getSharedPreferences("belvera_actualizaciones", Context.MODE_PRIVATE).edit().putLong("consulta", System.currentTimeMillis()).commit()
        // Chooses between two paths to the demo menu. With the demo flag off, entrarDemo walks
        // into the demo. With it on, the app already opens there, so the test only waits for the
        // demo greeting.
        val demo = Vault(RuntimeEnvironment.getApplication()).demo
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        if (!demo) Pantalla.entrarDemo(a) else esperar(a, "Hola, Mariana López")
        // Sets the private fields db, coto and sesion. sesion pairs the user with "clave1".
        // Screens opened afterwards from this activity read these fields instead of the demo's
        // data.
        mapOf("db" to db, "coto" to Coto(coto, "Los Pinos"), "sesion" to (u to "clave1")).forEach { (k, v) ->
            MainActivity::class.java.getDeclaredField(k).apply { isAccessible = true }.set(a, v)
        }
        // Returns the controller rather than the activity, so a test can deliver a new intent to
        // the same running instance.
        return c
    }

    @Test
    fun avisosDelDiaYDelMesPorGrupoYCasillasQueSeRecuerdan() {
        val ana = cliente("Ana Ruiz")
        val casa = casa(ana, "7")
        // A day in this month whose day before is in the same month and within the last 30 days.
        val dia = LocalDate.now().let { if (it.dayOfMonth > 1) it else it.minusDays(1) }
        // Example: if today is the 1st, dia becomes the previous month's last day, and the
        // day-before notice still falls in that month.
        aviso("LLEGÓ TU VISITA", "Juan te espera en caseta", dia.atTime(10, 0), casa, "VISITAS", "a".repeat(32))
        aviso("Corte de agua", "Mañana de 9 a 12", dia.minusDays(1).atTime(9, 0), 0, "GENERALES", "b".repeat(32))
        // Belongs to a second client's house 8, so no view opened for Ana may ever list it.
        aviso("Paquete", "Para la casa 8", dia.atTime(11, 0), casa(cliente("Beto Gil"), "8"), "GENERALES", "c".repeat(32))
        val a = enBase(Usuario(ana, "Ana Ruiz")).get()
        a.openCasetaNotices(null, dia, PeriodoAvisos.DIA, MainActivity.TODOS)
        // Only Ana's VISITAS notice matches both the day and her house, and it starts unread.
        var t = esperar(a, "1 aviso · 1 sin leer")
        assertTrue(t.toString(), "LLEGÓ TU VISITA" in t && "Casa 7 · VISITAS" in t.joinToString() && "Corte de agua" !in t && "Paquete" !in t)
        // The month view adds the house-less notice from the day before: 2 in total, both unread.
        elegir(a, "Este mes")
        t = esperar(a, "2 avisos · 2 sin leer")
        assertTrue(t.toString(), "Corte de agua" in t && "Paquete" !in t)
        // The Generales group drops the VISITAS notice and leaves only the water notice.
        tocar(a, "Generales")
        t = esperar(a, "1 aviso · 1 sin leer")
        assertFalse(t.toString(), "LLEGÓ TU VISITA" in t)
        // Ticking Leído lowers the unread count from 1 to 0, while the total stays at 1.
        tocar(a, "Leído")
        esperar(a, "1 aviso · 0 sin leer")
        // Ocultar folds the message body away, so its text is no longer on screen.
        tocar(a, "Ocultar")
        assertFalse("Mañana de 9 a 12" in Pantalla.textos(a))
        // Reopened in a new activity: both boxes stay checked and the message folded.
        val b = enBase(Usuario(ana, "Ana Ruiz")).get()
        // The month view and the GENERALES group match the filter that was last used.
        b.openCasetaNotices(null, dia, PeriodoAvisos.MES, "GENERALES")
        t = esperar(b, "1 aviso · 0 sin leer")
        assertFalse(t.toString(), "Mañana de 9 a 12" in t)
        // Walks the view tree depth first and collects every CheckBox. The next assertion relies
        // on Leído coming before Ocultar in that order.
        fun casillas(v: View): List<CheckBox> = (v as? CheckBox)?.let { listOf(it) } ?: ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { casillas(g.getChildAt(it)) } } ?: emptyList())
        assertEquals(listOf("Leído" to true, "Ocultar" to true), casillas(b.window.decorView).map { it.text.toString() to it.isChecked })
    }

    @Test
    fun elPushDeUnAvisoAbreSuSolicitud() {
        val ana = cliente("Ana Ruiz")
        val casa = casa(ana, "7")
        val ahora = LocalDateTime.now().withNano(0)
        aviso("LLEGÓ TU VISITA", "Juan te espera", ahora, casa, "VISITAS", "d".repeat(32))
        // The request id serves both as the notice's solicitud and, below, as the notification's
        // tag.
        val solicitud = "0e7f3c52-1a2b-4c3d-8e9f-a0b1c2d3e4f5"
        aviso("Paquete en caseta", "Recógelo hoy", ahora.minusMinutes(5), casa, "GENERALES", solicitud)
        val c = enBase(Usuario(ana, "Ana Ruiz"))
        val a = c.get()
        val cfg = BaseDePrueba.conexion()
        // Saves the connection and Ana's access in Vault before the push arrives, giving the push
        // handler a stored session to act for.
        Vault(a).guardar(cfg)
        Vault(a).guardarAcceso(cfg, Vault.Acceso("Ana Ruiz", "clave1", false, false, ana))
        val datos = mapOf("tipo" to "cotos_aviso", "solicitud" to solicitud, "coto" to "$coto", "titulo" to "Paquete en caseta", "mensaje" to "Recógelo hoy")
        // Adding ("tipo" to "otro") overrides the map's tipo, so the handler must return false for
        // that message.
        assertFalse(AvisoCasetaPush.recibir(a, RemoteMessage.Builder("belvera").setData(datos + ("tipo" to "otro")).build()))
        assertTrue(AvisoCasetaPush.recibir(a, RemoteMessage.Builder("belvera").setData(datos).build()))
        shadowOf(Looper.getMainLooper()).idle()
        // The notification is posted under the solicitud as its tag, with id 0.
        val n = shadowOf(a.getSystemService(NotificationManager::class.java)).getNotification(solicitud, 0)
        val abrir = shadowOf(n.contentIntent).savedIntent
        // Its content intent carries AvisoCasetaPush.ACCION and the coto as a string extra.
        assertEquals(listOf(AvisoCasetaPush.ACCION, "$coto"), listOf(abrir.action, abrir.getStringExtra("coto")))
        // With the app open, AvisoVisualCaseta (installed by CotoApplication) shows the notice on screen too.
        esperar(a, "Ver aviso completo")
        // Dismisses the on-screen notice first, so the tap below acts on the menu.
        tocar(a, "Cerrar")
        // Delivers the notification's intent to the running activity, as tapping it would. The
        // header then counts only that notice, 1 of 1, and it is unread.
        c.newIntent(abrir)
        val t = esperar(a, "1 aviso · 1 sin leer")
        assertTrue(t.toString(), "Paquete en caseta" in t && "LLEGÓ TU VISITA" !in t && "Ver todos los avisos" in t)
    }

    @Test
    fun paseCreadoConSuTextoEImagenYVencidoRechazado() {
        val ana = cliente("Ana Ruiz")
        casa(ana, "7")
        // The access point's name and map link must both appear in the shared text.
        alta("INSERT INTO cotos_pases_accesos(idcoto,nombre,url_gps) VALUES(%s,'Caseta principal','https://mapas.example/pinos')", coto)
        val a = enBase(Usuario(ana, "Ana Ruiz")).get()
        tocar(a, "Pases de visita")
        esperar(a, "Crea el pase de tu visita y compártelo.")
        escribir(a, "Nombre del invitado", "Juan Pérez")
        escribir(a, "Teléfono del invitado", "3312345678")
        // 0 is outside the 1 to 720 hours the form accepts, so creation stops with a range
        // message.
        escribir(a, "Horas de vigencia (1 a 720)", "0")
        tocar(a, "Crear y compartir pase")
        esperar(a, "Selecciona entre 1 y 720 horas.")
        escribir(a, "Horas de vigencia (1 a 720)", "5")
        tocar(a, "Crear y compartir pase")
        esperar(a, "Pase creado para Juan Pérez.")
        // The first activity started is the notifications permission request of the menu.
        var envio: Intent? = null
        // Polls up to 200 times for an ACTION_SEND. Activities of any other action that were
        // started, such as the permission request, are taken and skipped. The loop sleeps 50 ms
        // only when nothing was started. Once the send intent is found, the remaining rounds do
        // nothing.
        repeat(200) { if (envio?.action != Intent.ACTION_SEND) { shadowOf(Looper.getMainLooper()).idle(); envio = shadowOf(a).nextStartedActivity ?: null.also { Thread.sleep(50) } } }
        // single() fails unless exactly one pass row exists for this coto.
        val pase = db.query("SELECT pin_manual,estado FROM cotos_pases_qr WHERE idcoto=%s", listOf(coto)).single()
        val texto = envio!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals("com.whatsapp", envio!!.`package`)
        assertEquals("ACTIVO", pase.texto("estado"))
        // The 5 hours granted, read a moment after creation, show as "4 horas, 59 minutos". The
        // guest's name is uppercased in the greeting.
        assertTrue(texto, listOf("Hola, JUAN PÉREZ.", "🔑 ${pase.texto("pin_manual")}", "Expira en 4 horas, 59 minutos", "Acceso: Caseta principal",
            "Visita a: Casa 7", "https://mapas.example/pinos").all { it in texto })
        assertEquals("mx.com.belvera.app.invitaciones", envio!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // single() requires the folder to hold only this pass's image. Clearing FileProvider's
        // cache in limpiar keeps the folder per test.
        val imagen = File(a.cacheDir, "invitaciones_compartidas").listFiles()!!.single()
        assertEquals(1040, BitmapFactory.decodeFile(imagen.path).width)
        // Once its end has passed (community time) the pass is refused.
        db.execute("UPDATE cotos_pases_qr SET fin=%s WHERE idcoto=%s", listOf(LocalDateTime.now(ZoneId.of("America/Mexico_City")).minusHours(1).format(formato), coto))
        esperar(a, "Volver al inicio")
        tocar(a, "Volver al inicio")
        esperar(a, "Hola, Ana Ruiz")
        tocar(a, "Pases de visita")
        // Back on the pass screen, the same pass now shows as expired.
        esperar(a, "Pase vencido")
        tocar(a, "Compartir")
        esperar(a, "La invitación ya no está vigente.")
    }
}
