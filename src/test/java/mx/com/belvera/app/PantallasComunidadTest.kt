/*
 * Runs the community screens (members, vehicles, assemblies, improvements, documents) on a bare
 * ComponentActivity against the real test database. It checks the rows each action leaves behind.
 * The screens show as dialogs, so the helpers search only the dialogs that are showing, newest
 * first, and they poll until a view, field or toast appears. Each run uses its own community id,
 * coto, for every row it inserts. After each test, the generales row for coto is deleted and the
 * static cache of FileProvider is cleared.
 */
package mx.com.belvera.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.time.Duration
import mx.com.belvera.shared.Usuario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Members, vehicles, assemblies, improvements and documents through their screens, against the real database. */
@RunWith(RobolectricTestRunner::class)
class PantallasComunidadTest {
    /**
     * Shared connection that the tests use to seed rows and to read back what the screens wrote.
     */
    private val db = BaseDePrueba.sql()
    // A fresh community id per run, so rows of an earlier run never meet this one.
    private val coto = 100_000L + (System.nanoTime() % 800_000L)
    /**
     * A plain host activity. The screens under test are built on it directly, not reached through
     * MainActivity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Only the generales row is deleted. Other rows of this run stay behind, but no later run
     * reads them because each run has a new coto.
     */
    @After fun quitarComunidad() {
        db.execute("DELETE FROM generales WHERE id=%s", listOf(coto))
        // FileProvider keeps each authority's folders in a static map, but every test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Runs an insert and returns its insertID, so that seeded rows can be linked by id.
     */
    private fun alta(sql: String, vararg p: Any?) = db.execute(sql, p.toList()).insertID
    /**
     * Returns the first column of the single result row as text. single throws unless exactly one
     * row comes back.
     */
    private fun valor(sql: String, vararg p: Any?) = db.query(sql, p.toList()).single().values.first().toString()
    /**
     * Creates an owner whose mobile key is stored encrypted with MySQL's AES_ENCRYPT, and returns
     * that owner as a Usuario of this coto.
     */
    private fun titular(clave: String = "clave1"): Usuario {
        val id = alta("INSERT INTO clientes(nombre,clave_movil) VALUES('Mariana López',AES_ENCRYPT(%s,'AES_KEY_PLACEHOLDER'))", clave)
        return Usuario(id, "Mariana López", coto)
    }
    /**
     * Links the owner to a house of this coto and returns the property id.
     */
    private fun casa(u: Usuario, numero: String = "7") = alta("INSERT INTO cotos_propiedades(idcoto,idcliente,numero_casa) VALUES(%s,%s,%s)", coto, u.id, numero)

    private fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()
    /**
     * Only dialogs that are showing are searched, newest first, so a view of the top dialog is
     * found before a same-text view underneath.
     */
    private fun pantalla() = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().flatMap { vistas(it.window!!.decorView) }
    /**
     * Each round idles the main looper by 20 ms of its clock, tries buscar, then sleeps 10 ms of
     * real time for background work. It returns the first non-null result and gives up after 500
     * rounds.
     */
    private fun <T> esperar(buscar: () -> T?): T {
        repeat(500) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); buscar()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("No apareció en pantalla. Textos: " + pantalla().filterIsInstance<TextView>().map { it.text })
    }
    /**
     * Exact text match. aparece below matches any text that contains parte.
     */
    private fun vista(texto: String) = esperar { pantalla().filterIsInstance<TextView>().firstOrNull { it.text.toString() == texto } }
    private fun tocar(texto: String) = vista(texto).performClick()
    private fun campo(pista: String) = esperar { pantalla().filterIsInstance<EditText>().firstOrNull { it.hint == pista } }
    private fun aparece(parte: String) = esperar { pantalla().filterIsInstance<TextView>().firstOrNull { parte in it.text.toString() } }
    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not count.
     */
    private fun toast(texto: String) = esperar { ShadowToast.getTextOfLatestToast()?.takeIf { it == texto } }
    /**
     * A 640×480 solid blue bitmap, enough for the screens to store a non-empty photo.
     */
    private fun foto() = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    @Test
    fun miembroConHorarioFotoYCredencialYHorarioFueraDelCierreRechazado() {
        // The schedule is stored as minutes from midnight: 480 is 08:00 and 1080 is 18:00. The
        // days value 31 appears on the credential below as Monday to Friday.
        db.execute("INSERT INTO generales(id,empresa,coto_empleados_dias,coto_empleados_inicio,coto_empleados_fin) VALUES(%s,'Los Pinos',31,480,1080)", listOf(coto))
        val u = titular(); casa(u)
        val p = PantallaMiembros(activity, MiembrosRepository(db, coto, { u }), coto, true, {}, {})
        p.mostrar()
        tocar("＋ Agregar persona")
        campo("Nombre completo").setText("ana ruiz")
        tocar("Miembro de la familia"); tocar("Trabajador fijo")
        // Unchecking the administration schedule lets the person have their own hours, which must
        // stay within administration's hours.
        vista("Usar horario de administración").let { (it as CheckBox).isChecked = false }
        // 19:00 is after the 18:00 closing, so saving is refused with the toast below.
        campo("Hasta · HH:mm").setText("19:00")
        tocar("Guardar persona")
        toast("La hora hasta no puede superar el cierre de administración: 18:00")
        campo("Hasta · HH:mm").setText("17:00")
        // The bitmap is handed to the screen instead of a camera capture, then confirmed with
        // "Usar foto".
        p.recibirFoto(foto()); tocar("Usar foto")
        tocar("Guardar persona")
        toast("Persona guardada correctamente.")
        // The name typed in lower case is listed in upper case.
        vista("ANA RUIZ")
        val fila = db.query("SELECT horario_dias,horario_inicio,horario_fin,LENGTH(foto_credencial) AS foto FROM cotos_miembros WHERE idcliente_principal=%s", listOf(u.id)).single()
        // The end time 17:00 is stored as 1020 minutes (17 × 60). The days 31 and start 480 are
        // taken from administration.
        assertEquals(listOf(31, 480, 1020), listOf("horario_dias", "horario_inicio", "horario_fin").map { fila.entero(it) })
        assertTrue(fila.entero("foto") > 0)

        tocar("Ver / compartir credencial")
        val titulo = aparece("Credencial · ").text.toString()
        // The credential is an HTML page loaded into a WebView. The test reads the last data
        // loaded into it.
        val html = shadowOf(esperar { pantalla().filterIsInstance<android.webkit.WebView>().firstOrNull() }).lastLoadDataWithBaseURL.data
        // The photo is embedded in the HTML as a base64 PNG data URI.
        assertTrue(listOf("ANA RUIZ", "Los Pinos", "Trabajador fijo", "Lun, Mar, Mié, Jue, Vie · 08:00 a 17:00", "data:image/png;base64,", "class='foto'").all { it in html })
        tocar("Compartir HTML")
        // Sharing goes through a chooser, so the actual send intent sits inside EXTRA_INTENT.
        val envio = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("mx.com.belvera.app.invitaciones", uri.authority)
        // The shared file's name is built from the dialog title, taking the part after "· ".
        assertTrue(uri.path!!.endsWith("Credencial-${titulo.substringAfter("· ")}.html"))
    }

    @Test
    fun miembroConEmergenciaAbiertaNoDejaDeParticiparYSeDesactiva() {
        db.execute("INSERT INTO generales(id,empresa) VALUES(%s,'Los Pinos')", listOf(coto))
        val u = titular(); val c = casa(u)
        val m = alta("INSERT INTO cotos_miembros(idcliente_principal,idpropiedad,nombre,grupo_persona,activo) VALUES(%s,%s,'LUIS RUIZ','FAMILIA_INTERNA',1)", u.id, c)
        // An open emergency authored by this member is what blocks turning off their
        // participation.
        alta("INSERT INTO cotos_emergencias(idcoto,autor_tipo,autor_id,estado) VALUES(%s,'MIEMBRO',%s,'ABIERTA')", coto, m)
        PantallaMiembros(activity, MiembrosRepository(db, coto, { u }), coto, true, {}, {}).mostrar()
        tocar("Editar datos y foto")
        vista("Participar en emergencias de la comunidad").let { (it as CheckBox).isChecked = false }
        tocar("Guardar persona")
        // The refusal appears as a dialog. "Entendido" closes it and "Volver" leaves the form.
        vista("Finaliza la emergencia de esta persona antes de desactivar su participación.")
        tocar("Entendido"); tocar("Volver")
        // The first tap is the button on the list and the second confirms it in the dialog that
        // opens.
        tocar("Desactivar persona"); tocar("Desactivar persona")
        vista("Desactivada")
        // Deactivating keeps the row and sets activo to 0.
        assertEquals("0", valor("SELECT activo FROM cotos_miembros WHERE id=%s", m))
    }

    @Test
    fun vehiculoAgregadoConFotoYEliminadoConSuTagYPlacaRepetidaRechazada() {
        // Vehicles need no generales row, only the owner and a house.
        val u = titular(); val c = casa(u)
        val p = PantallaVehiculos(activity, VehiculosRepository(db, coto, { u }), {}, {})
        p.mostrar()
        tocar("＋ Agregar vehículo")
        // The plate is typed in lower case with a dash. For coto 123456, "abc-123456" is listed
        // below as "ABC123456".
        campo("Ejemplo: ABC1234 (obligatorio)").setText("abc-$coto")
        tocar("Marca: Seleccionar")
        campo("Buscar por nombre o número").setText("Marca $coto")
        // The brand is not in the catalogue yet, so it is added from the search and selected.
        tocar("＋ Agregar «MARCA $coto»"); tocar("Agregar y seleccionar")
        vista("Marca: MARCA $coto")
        p.recibirFoto(foto()); tocar("Usar foto")
        tocar("Guardar vehículo")
        toast("Vehículo guardado correctamente.")
        vista("ABC$coto")
        // The saved vehicle is found by its property, its new brand and a non-empty photo. valor
        // fails if more than one row matches.
        val id = valor("SELECT id FROM cotos_vehiculos WHERE idpropiedad=%s AND marca=%s AND fotovehiculo<>''", c, "MARCA $coto")

        tocar("＋ Agregar vehículo")
        // "ABC <coto>" with a space normalises to the same plate as before, so it is rejected as a
        // duplicate.
        campo("Ejemplo: ABC1234 (obligatorio)").setText("ABC $coto")
        tocar("Guardar vehículo")
        vista("Esta placa ya está registrada en la comunidad. Solicita a administración revisar su vínculo.")
        tocar("Entendido"); tocar("Volver")

        // The TAG is set directly so that deleting the vehicle has a code to record.
        db.execute("UPDATE cotos_vehiculos SET tag_acceso='TAG-77' WHERE id=%s", listOf(id))
        tocar("Eliminar vehículo"); tocar("Eliminar vehículo")
        vista("El vehículo se eliminó. Si tenía TAG, el host procesará su desactivación.")
        assertEquals("0", valor("SELECT COUNT(*) FROM cotos_vehiculos WHERE id=%s", id))
        // Deleting moves the vehicle's TAG code into cotos_vehiculos_bajas.
        assertEquals("TAG-77", valor("SELECT codigo FROM cotos_vehiculos_bajas WHERE idvehiculo=%s", id))
    }

    @Test
    fun votoContadoUnaVezYAsistenciaDeAdministracion() {
        val u = titular(); val c = casa(u, "12")
        // Voting opened an hour ago and closes in an hour, so the assembly is open while the test
        // runs.
        val a = alta("INSERT INTO cotos_asambleas(idcoto,titulo,fecha_utc,lugar,convocatoria,abre_utc,cierra_utc,estado) VALUES(%s,'Ordinaria',UTC_TIMESTAMP(),'Casa club','Se convoca',UTC_TIMESTAMP()-INTERVAL 1 HOUR,UTC_TIMESTAMP()+INTERVAL 1 HOUR,'PUBLICADA')", coto)
        val punto = alta("INSERT INTO cotos_asamblea_puntos(idasamblea,orden,titulo) VALUES(%s,1,'Pintar la barda')", a)
        // The key supplier returns the same key that titular stored for the owner.
        val repo = AsambleasRepository(db, coto, { u }, { "clave1" })
        PantallaAsambleas(activity, repo).mostrar()
        tocar("Asamblea #$a · Ordinaria")
        tocar("Ver convocatoria y puntos")
        tocar("A favor"); tocar("Confirmar voto")
        toast("Voto registrado")
        vista("Voto de esta propiedad: FAVOR"); vista("A favor: 1 · En contra: 0 · Neutro: 0")
        // A second vote for the same property and point is refused by the repository itself, not
        // only by the screen.
        val otra = runCatching { repo.votar(punto, c, "CONTRA") }.exceptionOrNull()?.message.orEmpty()
        assertTrue(otra, "ya votó" in otra)
        // Only the first vote was stored.
        assertEquals("1", valor("SELECT COUNT(*) FROM cotos_asamblea_votos WHERE idpunto=%s", punto))
        tocar("Volver"); tocar("Volver") // The admin's list comes in later: the resident's "Ver convocatoria y puntos" may not stand for it.

        // The employee's code is stored with AES_ENCRYPT. The row in cotos_admin_app enables that
        // employee for this coto.
        val e = alta("INSERT INTO empleados(nombre,codigo) VALUES('Admin',AES_ENCRYPT('clave9','CLAVE_AES_EMPLEADO'))")
        alta("INSERT INTO cotos_admin_app(idcoto,idempleado) VALUES(%s,%s)", coto, e)
        val admin = Usuario(e, "Admin", coto, tipo = "ADMIN")
        PantallaAsambleas(activity, AsambleasRepository(db, coto, { admin }, { "clave9" })).mostrar()
        tocar("Ver convocatoria y puntos")
        tocar("Confirmar asistencia de una persona")
        // The first tap chooses the person and the second confirms attendance.
        tocar("Confirmar que asistió"); tocar("Confirmar asistencia")
        toast("Asistencia confirmada")
        vista("Asistencias confirmadas: 1")
    }

    @Test
    fun asambleasEnDemoSinTarjetaVacia() {
        // Runs against DemoSql with community 1 and an empty key. With no assemblies, the screen
        // shows its empty message instead of an empty card.
        PantallaAsambleas(activity, AsambleasRepository(DemoSql(), 1, { Usuario(1, "Mariana López") }, { "" })).mostrar()
        vista("Todavía no hay convocatorias publicadas.")
    }

    @Test
    fun elMenuDeLaDemoAbreMejorasYDocumentos() {
        // A fresh update timestamp makes the automatic update check wait, so it does not cover the
        // demo menu.
        activity.getSharedPreferences("belvera_actualizaciones", Context.MODE_PRIVATE).edit().putLong("consulta", System.currentTimeMillis()).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pantalla.entrarDemo(a); Pantalla.tocar(a, "Mejoras de la comunidad")
        Pantalla.esperar(a, "Todavía no hay mejoras publicadas."); Pantalla.tocar(a, "Volver")
        Pantalla.tocar(a, "Reglamento y actas"); Pantalla.tocar(a, "Reglamento")
        // The demo owner has no active house, so the regulation screen shows this message instead
        // of documents.
        Pantalla.esperar(a, "No tienes una casa activa en esta comunidad.")
    }

    @Test
    fun mejorasConSusArchivosYElOriginalAbierto() {
        val m = alta("INSERT INTO cotos_mejoras(idcoto,titulo,descripcion,etapa,fecha_inicio,actualizado_utc,publicado) VALUES(%s,'Alumbrado','Lámparas LED','EN_PROCESO','2026-01-05',UTC_TIMESTAMP(),1)", coto)
        // A draft with publicado 0 must not be listed.
        alta("INSERT INTO cotos_mejoras(idcoto,titulo,etapa,actualizado_utc,publicado) VALUES(%s,'Borrador','TERMINADO',UTC_TIMESTAMP(),0)", coto)
        val f = "plano-$coto"
        // Two files belong to the improvement, but only plano is named in archivo_ids on the next
        // line.
        db.execute("INSERT INTO cotos_mejoras_archivos(id,idcoto,idmejora,nombre,mime,datos,creado_utc) VALUES(%s,%s,%s,'plano.pdf','application/pdf','%PDF-1.4 plano',UTC_TIMESTAMP()),(%s,%s,%s,'oculto.pdf','application/pdf','x',UTC_TIMESTAMP())", listOf(f, coto, m, "oculto-$coto", coto, m))
        db.execute("UPDATE cotos_mejoras SET archivo_ids=JSON_ARRAY(%s) WHERE id=%s", listOf(f, m))
        PantallaMejoras(activity, db, coto).mostrar()
        vista("Alumbrado"); vista("En proceso"); tocar("Abrir plano.pdf")
        // Opening a file goes through a chooser. The viewing intent inside it carries the file's
        // MIME type and a FileProvider URI.
        val ver = esperar { shadowOf(activity).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", ver.type)
        assertEquals("mx.com.belvera.app.invitaciones", ver.data!!.authority)
        // The file's bytes are written into the cache folder invitaciones_compartidas, and the URI
        // points to that copy.
        assertEquals("%PDF-1.4 plano", java.io.File(activity.cacheDir, "invitaciones_compartidas/" + ver.data!!.lastPathSegment).readText())
        // Neither the draft nor the file missing from archivo_ids appears on screen.
        assertTrue(pantalla().filterIsInstance<TextView>().none { it.text == "Borrador" || it.text == "Abrir oculto.pdf" })
    }

    @Test
    fun documentoPublicadoYPregunta() {
        val vecino = titular(); casa(vecino)
        // The ADMIN tipo is what makes the publish action available to this user.
        val admin = Usuario(1, "Admin", coto, tipo = "ADMIN")
        PantallaDocumentos(activity, DocumentosRepository(db, coto, { admin }, { JSONObject() }), "REGLAMENTO", true).mostrar()
        tocar("Publicar documento")
        campo("Título del documento").setText("Reglamento interno")
        campo("Texto del documento, o elige un archivo").setText("La alberca abre de 8 a 20 h.")
        tocar("Publicar")
        toast("Documento publicado")
        vista("Reglamento interno")
        tocar("Volver") // The neighbour's field comes in with its list: none of the admin's may stand for it.
        PantallaDocumentos(activity, DocumentosRepository(db, coto, { vecino }, { JSONObject() }), "REGLAMENTO", false).mostrar()
        campo("Escribe tu pregunta").setText("¿A qué hora abre la alberca?")
        tocar("Preguntar sobre este documento")
        // The answer comes back with the document it was asked about.
        aparece("Respuesta de prueba (consulta, documento ")
        // A user with id 0 has no house in this coto, so the screen shows the no-house message
        // instead of the documents.
        PantallaDocumentos(activity, DocumentosRepository(db, coto, { Usuario(0, "Sin casa", coto) }, { JSONObject() }), "ASAMBLEA", false).mostrar()
        vista("No tienes una casa activa en esta comunidad.")
    }
}
