/*
 * Shows a full-screen dialog listing the people registered in the user's houses. A holder can also
 * add, edit or deactivate people, and any active person's credential can be shown, shared or
 * printed as HTML with a QR code. Every repository call goes through trabajo, which runs it on the
 * IO dispatcher behind a modal progress dialog, returns the result on the main thread and ignores
 * overlapping requests. cargar fills propiedades and horarioAdmin, which the person editor reads
 * later. The editor keeps its dialog, image view and pending JPEG in fields so that photos
 * arriving through recibirGaleria or recibirFoto can reach it. After any save or deactivation the
 * list is rebuilt by calling cargar again.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.item
import mx.com.belvera.shared.CredencialMiembro

/**
 * titular decides whether the add, edit and deactivate actions appear; a non-holder only gets the
 * credential button. camara and galeria only start a capture; their results must be passed back
 * through recibirFoto or recibirGaleria.
 */
class PantallaMiembros(
    internal val activity: ComponentActivity,
    private val repo: MiembrosRepository,
    private val coto: Long,
    private val titular: Boolean,
    private val camara: () -> Unit,
    private val galeria: () -> Unit
) {
    /**
     * The list dialog. Its open state is also checked by trabajo before it delivers a result or an
     * error.
     */
    internal val ventana = Dialog(activity)
    private val cuerpo = Ui.col(activity)
    /**
     * Houses returned by repo.casas() on the last load. editar refuses to open while this is
     * empty, and a new person defaults to its first entry.
     */
    private var propiedades: List<Map<String, Any?>> = emptyList()
    /**
     * JPEG bytes of a photo adjusted in the current editor session, or null when no new photo was
     * chosen. editar resets it to null on every open, so a save without a new photo sends null.
     */
    private var fotoPendiente: ByteArray? = null
    /**
     * The editor's image view, updated by recibirFoto and cleared whenever the editor closes.
     */
    private var imagenEditor: ImageView? = null
    /**
     * The open person editor, if any. recibirFoto ignores photos unless this dialog is showing,
     * and closing the list dialog also dismisses it.
     */
    private var editor: Dialog? = null
    /**
     * Only the starting value; cargar replaces it with repo.horarioAdministracion() before any
     * editor can be opened from the loaded list.
     */
    private var horarioAdmin = HorarioTrabajador(127, 0, 1440)

    /**
     * Builds the list dialog, shows it full screen and starts the first load. The content column
     * lives inside a ScrollView weighted to fill the height left under the title and back button.
     */
    fun mostrar() {
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = Ui.col(activity).apply {
            setPadding(
                Ui.dp(activity, 16), Ui.dp(activity, 16),
                Ui.dp(activity, 16), Ui.dp(activity, 16)
            )
            setBackgroundColor(Ui.bg)
        }
        raiz.item(
            Ui.text(
                activity,
                if (titular) "Miembros y credenciales" else "Mi credencial",
                24f,
                Ui.dark,
                true
            ),
            0
        )
        raiz.item(Ui.button(activity, "Volver", true) { ventana.dismiss() }, 8)
        raiz.addView(
            ScrollView(activity).apply { addView(cuerpo) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        ventana.setContentView(raiz)
        // Closing the list also closes an editor left open on top of it.
        ventana.setOnDismissListener { editor?.dismiss() }
        ventana.show()
        ventana.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Applied after show(), so the dialog window already exists.
        PantallaSegura.dialogo(ventana)
        // The load must follow show(), because trabajo drops the result if ventana is not showing.
        cargar()
    }

    /**
     * True while a trabajo job runs. A second call made meanwhile, such as a double tap, returns
     * at once and does nothing.
     */
    private var ocupada = false

    /**
     * Runs accion on Dispatchers.IO while a non-cancelable progress dialog is shown. It then calls
     * terminar on the lifecycle scope's main thread, or shows the exception message in an alert.
     * The busy flag is cleared on both paths before the UI is touched.
     */
    private fun <T> trabajo(
        mensaje: String,
        accion: () -> T,
        terminar: (T) -> Unit
    ) {
        if (ocupada) return
        ocupada = true
        val contenido = Ui.col(activity).apply {
            setPadding(32, 24, 32, 24)
            addView(ProgressBar(activity))
            item(Ui.text(activity, mensaje, 18f))
        }
        val progreso = AlertDialog.Builder(activity)
            .setView(contenido)
            .setCancelable(false)
            .create()
        progreso.show()
        activity.lifecycleScope.launch {
            try {
                val resultado = withContext(Dispatchers.IO) { accion() }
                progreso.dismiss()
                ocupada = false
                // The result is discarded if the list dialog was closed or the activity is
                // finishing while the job ran.
                if (ventana.isShowing && !activity.isFinishing) {
                    terminar(resultado)
                }
            } catch (error: Exception) {
                progreso.dismiss()
                ocupada = false
                if (ventana.isShowing && !activity.isFinishing) {
                    AlertDialog.Builder(activity)
                        .setTitle("Miembros y credenciales")
                        .setMessage(error.message ?: "No se pudo completar la operación.")
                        .setPositiveButton("Entendido", null)
                        .show()
                }
            }
        }
    }

    /**
     * Fetches the admin schedule, the houses and the people in one background job, then rebuilds
     * the whole list. Each person is a card with the house number and the group label, and the
     * label falls back to "Otros" for a group key not in CredencialMiembro.grupos.
     */
    private fun cargar() {
        trabajo(
            mensaje = "Consultando personas…",
            accion = {
                horarioAdmin = repo.horarioAdministracion()
                Pair(repo.casas(), repo.listar())
            }
        ) { datos ->
            propiedades = datos.first
            // Clears the previous cards so a reload after a save or deactivation does not
            // duplicate them.
            cuerpo.removeAllViews()
            if (titular) {
                cuerpo.item(
                    Ui.button(activity, "＋ Agregar persona") {
                        editar(null)
                    }
                )
            }
            if (datos.second.isEmpty()) {
                cuerpo.item(
                    Ui.text(
                        activity,
                        "Todavía no hay personas registradas en tus casas."
                    )
                )
            }
            datos.second.forEach { persona ->
                cuerpo.item(
                    Ui.card(activity).apply {
                        item(
                            Ui.text(
                                activity,
                                persona.texto("nombre"),
                                21f,
                                Ui.ink,
                                true
                            ),
                            0
                        )
                        item(
                            Ui.text(
                                activity,
                                "CASA ${persona.texto("numero_casa")} · " +
                                    (CredencialMiembro.grupos[persona.texto("grupo_persona")]
                                        ?: "Otros")
                            ),
                            5
                        )
                        // Only activo equal to 1 counts as active; any other value, including a
                        // missing one, marks the card as deactivated.
                        val activo =
                            persona.entero("activo") == 1
                        if (!activo) {
                            item(
                                Ui.text(
                                    activity,
                                    "Desactivada",
                                    16f,
                                    Color.RED
                                ),
                                5
                            )
                        }
                        if (titular) {
                            item(
                                Ui.button(activity, "Editar datos y foto", true) {
                                    // Editing first loads the person's full row through
                                    // repo.detalle on the IO thread, and the editor is filled from
                                    // that row.
                                    trabajo(
                                        "Cargando persona…",
                                        {
                                            repo.detalle(
                                                persona.texto("id").toLong()
                                            )
                                        }
                                    ) { completa ->
                                        editar(completa)
                                    }
                                }
                            )
                        }
                        // Credentials are offered only for active people, for holders and
                        // non-holders alike.
                        if (activo) {
                            item(
                                Ui.button(activity, "Ver / compartir credencial") {
                                    credencial(persona.texto("id").toLong())
                                }
                            )
                        }
                        if (titular && activo) {
                            item(
                                Ui.button(activity, "Desactivar persona", true) {
                                    // Confirmation dialog: option 0 deactivates, and option 1
                                    // ("Volver") only closes the dialog.
                                    DialogoTarjetas(activity)
                                        .setTitle(
                                            "${persona.texto("nombre")} · " +
                                                "CASA ${persona.texto("numero_casa")}"
                                        )
                                        .opcionesTarjetas(
                                            arrayOf("Desactivar persona", "Volver")
                                        ) { _, opcion ->
                                            if (opcion == 0) {
                                                trabajo(
                                                    "Desactivando persona…",
                                                    {
                                                        repo.desactivar(
                                                            persona.texto("id").toLong()
                                                        )
                                                    }
                                                ) {
                                                    // Reloads so the card shows "Desactivada" and loses
                                                    // its credential and deactivate buttons.
                                                    cargar()
                                                }
                                            }
                                        }
                                        .show()
                                }
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Opens the add or edit form. A null row, or a row whose id does not parse, gives id 0, which
     * means a new person. House, group and schedule start from the row when it has valid values,
     * and otherwise from the first house and "FAMILIA_INTERNA".
     */
    private fun editar(fila: Map<String, Any?>?) {
        if (propiedades.isEmpty()) {
            Toast.makeText(
                activity,
                "No tienes una casa activa para registrar personas.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val id = (fila?.texto("id")?.toLongOrNull() ?: 0L)
        var propiedad = fila?.texto("idpropiedad")?.toLongOrNull()
            ?: propiedades.first().texto("id").toLong()
        // A stored group is kept only if it is a key of CredencialMiembro.grupos, so the getValue
        // call for the button label gets either that key or the default.
        var grupo = fila?.texto("grupo_persona")
            ?.takeIf(CredencialMiembro.grupos::containsKey)
            ?: "FAMILIA_INTERNA"
        fotoPendiente = null
        // This local dialog shadows the list's ventana field; every ventana.dismiss() inside
        // editar closes the editor, not the list.
        val ventana = Dialog(activity)
        editor = ventana
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = Ui.col(activity).apply {
            setPadding(24, 24, 24, 24)
            setBackgroundColor(Ui.bg)
        }
        raiz.item(
            Ui.text(
                activity,
                if (id == 0L) "Agregar persona" else "Editar persona",
                23f,
                Ui.dark,
                true
            ),
            0
        )

        val nombre = Ui.input(activity, "Nombre completo")
        nombre.setText(fila?.texto("nombre").orEmpty())
        raiz.item(nombre)

        // The label uses the house in propiedades matching propiedad. If that house is not in the
        // list, it falls back to the row's own numero_casa, or to an empty number.
        val casa = Ui.button(
            activity,
            "CASA ${
                propiedades.firstOrNull { it.texto("id").toLong() == propiedad }
                    ?.texto("numero_casa")
                    ?: fila?.texto("numero_casa").orEmpty()
            }",
            true
        ) {}
        casa.setOnClickListener {
            // La casa solo se elige al agregar una persona nueva
            if (id != 0L) return@setOnClickListener
            DialogoTarjetas(activity)
                .setTitle("Selecciona la casa")
                .opcionesTarjetas(
                    propiedades.map { "CASA ${it.texto("numero_casa")}" }.toTypedArray()
                ) { _, posicion ->
                    propiedad = propiedades[posicion].texto("id").toLong()
                    casa.text = "CASA ${propiedades[posicion].texto("numero_casa")}"
                }
                .show()
        }
        raiz.item(casa)

        // A schedule is rebuilt only when horario_dias parses as an integer; otherwise the
        // schedule editor receives null.
        val horario = fila?.texto("horario_dias")?.toIntOrNull()?.let {
            HorarioTrabajador(
                it,
                fila.entero("horario_inicio"),
                fila.entero("horario_fin")
            )
        }
        val editorHorario = EditorHorarioTrabajador(activity, horarioAdmin, horario)
        // Shown only for groups where HorarioTrabajador.requiereHorario is true, and updated
        // whenever a different group is picked.
        editorHorario.visibility =
            if (HorarioTrabajador.requiereHorario(grupo)) View.VISIBLE else View.GONE

        val grupoButton = Ui.button(
            activity,
            CredencialMiembro.grupos.getValue(grupo),
            true
        ) {}
        grupoButton.setOnClickListener {
            // Keys are taken in the map's iteration order, so the position picked in the list maps
            // back to the matching key.
            val llaves = CredencialMiembro.grupos.keys.toList()
            DialogoTarjetas(activity)
                .setTitle("Grupo de la persona")
                .opcionesTarjetas(
                    llaves.map(CredencialMiembro.grupos::getValue).toTypedArray()
                ) { _, posicion ->
                    grupo = llaves[posicion]
                    editorHorario.visibility =
                        if (HorarioTrabajador.requiereHorario(grupo)) View.VISIBLE
                        else View.GONE
                    grupoButton.text = CredencialMiembro.grupos.getValue(grupo)
                }
                .show()
        }
        raiz.item(grupoButton)
        raiz.item(editorHorario)
        val participaEmergencias = CheckBox(activity).apply {
            text = "Participar en emergencias de la comunidad"
            // New people start checked; an existing person is checked only when
            // participa_emergencias is 1.
            isChecked = fila == null || fila.entero("participa_emergencias") == 1
            textSize = 16f
        }
        raiz.item(participaEmergencias)

        val parentesco = Ui.input(activity, "Parentesco / relación")
        parentesco.setText(fila?.texto("parentesco").orEmpty())
        raiz.item(parentesco)

        val telefono = Ui.input(activity, "Teléfono")
        telefono.setText(fila?.texto("telefono").orEmpty())
        raiz.item(telefono)

        val whatsapp = Ui.input(activity, "WhatsApp")
        whatsapp.setText(fila?.texto("whatsapp").orEmpty())
        raiz.item(whatsapp)

        val imagen = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.WHITE)
        }
        imagenEditor = imagen
        val fotoActual = fila?.texto("foto")?.takeIf(String::isNotBlank)
        if (fotoActual != null) {
            // A stored photo that fails to decode is ignored, and the image simply stays blank.
            runCatching {
                val bytes = Base64.getMimeDecoder().decode(fotoActual)
                imagen.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            }
        }
        raiz.item(imagen, 12, Ui.dp(activity, 260))
        // Tapping the image reopens the adjustment step on the pending photo or, if none, on the
        // stored one. The result goes through the same path as a new capture.
        imagen.setOnClickListener {
            val bytes = fotoPendiente
                ?: fila?.texto("foto")
                    ?.takeIf(String::isNotBlank)
                    ?.let { Base64.getMimeDecoder().decode(it) }
            bytes
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?.let(::recibirFoto)
        }

        val fotos = Ui.row(activity)
        fotos.addView(
            Ui.button(activity, "Tomar foto", true, camara),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        fotos.addView(
            Ui.button(activity, "Galería", true, galeria),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        raiz.item(fotos)

        raiz.item(
            Ui.button(activity, "Guardar persona") {
                // The trimmed name must have at least two characters, so "A" or " J " is rejected
                // before any request is made.
                if (nombre.text.toString().trim().length < 2) {
                    nombre.error = "Escribe el nombre completo"
                    nombre.requestFocus()
                    Toast.makeText(
                        activity,
                        "Falta el nombre de la persona.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@button
                }
                // Every value is copied before the job starts, so later taps on the house or group
                // buttons cannot change what this save sends.
                val nombreCompleto = nombre.text.toString()
                val grupoFinal = grupo
                val propiedadFinal = propiedad
                val parentescoFinal = parentesco.text.toString()
                val telefonoFinal = telefono.text.toString()
                val whatsappFinal = whatsapp.text.toString()
                val fotoFinal = fotoPendiente
                // If editorHorario.valor() throws, its message is shown and the save stops without
                // reaching the repository.
                val horarioGuardar = try {
                    if (HorarioTrabajador.requiereHorario(grupoFinal))
                        editorHorario.valor()
                    else null
                } catch (error: Exception) {
                    Toast.makeText(
                        activity,
                        error.message,
                        Toast.LENGTH_LONG
                    ).show()
                    return@button
                }
                trabajo(
                    "Guardando persona…",
                    {
                        // id 0 asks the repository for a new person; any other id updates that
                        // person. A null photo means no new picture was chosen in this session.
                        repo.guardar(
                            id,
                            propiedadFinal,
                            nombreCompleto,
                            grupoFinal,
                            parentescoFinal,
                            telefonoFinal,
                            whatsappFinal,
                            fotoFinal,
                            horarioGuardar,
                            participaEmergencias.isChecked
                        )
                    }
                ) {
                    // On success the editor references are cleared too, so late photos from camara
                    // or galeria are ignored.
                    ventana.dismiss()
                    editor = null
                    imagenEditor = null
                    Toast.makeText(
                        activity,
                        "Persona guardada correctamente.",
                        Toast.LENGTH_LONG
                    ).show()
                    cargar()
                }
            }
        )
        raiz.item(
            Ui.button(activity, "Volver", true) {
                ventana.dismiss()
                editor = null
                imagenEditor = null
            }
        )

        ventana.setContentView(
            ScrollView(activity).apply {
                addView(raiz)
            }
        )
        ventana.show()
        ventana.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        PantallaSegura.dialogo(ventana)
    }

    /**
     * Receives a bitmap from the camera, from recibirGaleria or from a tap on the image. It is
     * ignored unless an editor is open. Otherwise it goes to AjusteFotoMiembro, whose adjusted
     * result is compressed to JPEG at quality 85.
     */
    fun recibirFoto(bitmap: Bitmap?) {
        if (bitmap == null || editor?.isShowing != true) return
        AjusteFotoMiembro(activity, bitmap) { ajustado ->
            if (editor?.isShowing == true) {
                val salida = ByteArrayOutputStream()
                ajustado.compress(Bitmap.CompressFormat.JPEG, 85, salida)
                val jpeg = salida.toByteArray()
                // A JPEG above 350000 bytes is rejected, and any earlier pending photo and its
                // preview stay as they were.
                if (jpeg.size > 350000) {
                    Toast.makeText(
                        activity,
                        "Selecciona una fotografía más pequeña.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@AjusteFotoMiembro
                }
                fotoPendiente = jpeg
                imagenEditor?.setImageBitmap(ajustado)
            }
        }.mostrar()
    }

    /**
     * Reads a gallery image in three passes over the URI: bounds only, a downsampled decode, then
     * the EXIF orientation. It passes the upright bitmap to recibirFoto, and any failure becomes a
     * toast.
     */
    fun recibirGaleria(uri: Uri?) {
        if (uri == null) return
        runCatching {
            val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, limites)
            }
            if (limites.outWidth <= 0 || limites.outHeight <= 0) {
                throw IllegalArgumentException("No se pudo leer la fotografía.")
            }
            // Doubles the sample size until the longer side divided by it is at most 1024. For
            // example, 4000 x 3000 gives 4000, then 2000, then 1000, so escala is 4 and the decode
            // is about 1000 x 750.
            var escala = 1
            while (maxOf(limites.outWidth, limites.outHeight) / escala > 1024) {
                escala *= 2
            }
            var foto = activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                    inSampleSize = escala
                })
            } ?: throw IllegalStateException("No se pudo abrir la foto.")
            // A stream that cannot be opened counts as normal orientation, and so does a missing
            // orientation tag.
            val orientacion = activity.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
            val matriz = Matrix()
            // Only the three rotations and the horizontal mirror are handled; any other
            // orientation value leaves the matrix as identity and the bitmap unchanged.
            when (orientacion) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matriz.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matriz.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matriz.postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matriz.postScale(-1f, 1f)
            }
            // A new bitmap is created only when a rotation or mirror applies.
            if (!matriz.isIdentity) {
                foto = Bitmap.createBitmap(
                    foto,
                    0,
                    0,
                    foto.width,
                    foto.height,
                    matriz,
                    true
                )
            }
            recibirFoto(foto)
        }.exceptionOrNull()?.let { error ->
            Toast.makeText(
                activity,
                error.message ?: "No se pudo leer la foto.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * In the background it fetches the credential row, encodes CredencialMiembro.qr(coto, numero)
     * as a 400 x 400 QR matrix and paints it pixel by pixel into a PNG. It then fills the asset
     * template credencial-miembro.html with the row fields, the Base64 PNG, today's date as
     * dd/MM/yyyy, and the validity and schedule from the repository. On the main thread it shows
     * the HTML with share, print and back buttons.
     */
    private fun credencial(id: Long) {
        trabajo(
            mensaje = "Generando credencial…",
            accion = {
                val datos = repo.credencial(id)
                val numero = datos.texto("numero")
                val qr = QRCodeWriter().encode(
                    CredencialMiembro.qr(coto, numero),
                    BarcodeFormat.QR_CODE,
                    400,
                    400
                )
                val lienzo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
                for (y in 0 until 400) {
                    // qr.get(x, y) is true for dark modules, which are drawn black; all other
                    // pixels are white.
                    for (x in 0 until 400) {
                        lienzo.setPixel(
                            x,
                            y,
                            if (qr.get(x, y)) Color.BLACK else Color.WHITE
                        )
                    }
                }
                val salida = ByteArrayOutputStream()
                lienzo.compress(Bitmap.CompressFormat.PNG, 100, salida)
                val plantilla = activity.assets.open("credencial-miembro.html")
                    .bufferedReader().use { it.readText() }
                val html = CredencialMiembro.html(
                    plantilla,
                    datos.texto("nombre"),
                    datos.texto("numero_casa"),
                    datos.texto("comunidad"),
                    datos.texto("grupo_persona"),
                    numero,
                    datos.texto("foto"),
                    Base64.getEncoder().encodeToString(salida.toByteArray()),
                    LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                    repo.vigenciaCredencial(id),
                    repo.horarioCredencial(id)
                )
                Pair(numero, html)
            }
        ) { información ->
            val numero = información.first
            val html = información.second
            // A separate dialog on top of the list; closing it leaves the list as it was.
            val ventana = Dialog(activity).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
            }
            val contenido = Ui.col(activity).apply {
                setPadding(12, 12, 12, 12)
                setBackgroundColor(Ui.bg)
            }
            contenido.item(
                Ui.text(
                    activity,
                    "Credencial · $numero",
                    22f,
                    Ui.dark,
                    true
                ),
                0
            )
            // The WebView renders the generated HTML with script, file access and content access
            // turned off.
            val visor = WebView(activity).apply {
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null)
            }
            contenido.addView(
                visor,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            contenido.item(
                Ui.button(activity, "Compartir HTML") {
                    // The file is written under the cache directory with a name built from the
                    // credential number, so sharing the same credential again overwrites the
                    // earlier file.
                    val carpeta = File(
                        activity.cacheDir,
                        "invitaciones_compartidas"
                    ).apply { mkdirs() }
                    val archivo = File(carpeta, "Credencial-$numero.html").apply {
                        writeText(html, Charsets.UTF_8)
                    }
                    // The authority is the package name plus ".invitaciones", which must match a
                    // FileProvider declared with access to this cache folder.
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.invitaciones",
                        archivo
                    )
                    val intento = Intent(Intent.ACTION_SEND).apply {
                        type = "text/html"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_TEXT, "Credencial App Vecinal · $numero")
                        // The URI goes in both EXTRA_STREAM and clipData; with
                        // FLAG_GRANT_READ_URI_PERMISSION, the clipData lets the read grant reach
                        // the app picked in the chooser.
                        clipData = ClipData.newRawUri("Credencial", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(Intent.createChooser(intento, "Compartir credencial"))
                }
            )
            contenido.item(
                Ui.text(
                    activity,
                    "Imprime al 100 %: credencial de 53.98 × 85.60 mm.",
                    15f
                )
            )
            contenido.item(
                Ui.button(activity, "Imprimir", true) {
                    // Printing uses the WebView's own print adapter, so it prints the credential
                    // exactly as rendered, using default print attributes.
                    val impresora = activity.getSystemService(
                        Context.PRINT_SERVICE
                    ) as PrintManager
                    impresora.print(
                        "Credencial-$numero",
                        visor.createPrintDocumentAdapter("Credencial-$numero"),
                        PrintAttributes.Builder().build()
                    )
                }
            )
            contenido.item(
                Ui.button(activity, "Volver", true) { ventana.dismiss() }
            )
            ventana.setContentView(contenido)
            ventana.show()
            ventana.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            PantallaSegura.dialogo(ventana)
        }
    }
}
