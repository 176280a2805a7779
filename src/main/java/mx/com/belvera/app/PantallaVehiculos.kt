/*
 * Shows a full-screen dialog that lists the vehicles of the user's houses, lets the user filter
 * them by house, pages through them 40 at a time and deletes them. It also opens a second dialog
 * to create or edit one vehicle, with catalog searches for brand, model and color and a photo
 * picked from the camera or the gallery. Every blocking repository call goes through trabajo,
 * which shows a modal progress box, runs the call on the IO dispatcher and hands the result back
 * on the main thread. The hosting activity must forward camera bitmaps to recibirFoto and gallery
 * URIs to recibirGaleria. The fields editor, imagenEditor and the two photo buffers carry state
 * between those callbacks and the open editor.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.bg
import mx.com.belvera.app.Ui.col
import mx.com.belvera.app.Ui.dark
import mx.com.belvera.app.Ui.green
import mx.com.belvera.app.Ui.item
import mx.com.belvera.app.Ui.text

/**
 * The camara and galeria callbacks only start the capture; their results reach this class only
 * through recibirFoto and recibirGaleria.
 */
class PantallaVehiculos(
    private val activity: ComponentActivity,
    private val repo: VehiculosRepository,
    private val camara: () -> Unit,
    private val galeria: () -> Unit,
) {
    /**
     * ventana holds the list screen, and cuerpo is its scrolled content, which cargar clears and
     * rebuilds or appends to.
     */
    private val ventana = Dialog(activity)
    private val cuerpo = col(activity)
    /**
     * Houses returned by the latest load; the house filter, the editor's house picker and its
     * default house all read this list.
     */
    private var casas: List<Map<String, Any?>> = emptyList()
    /**
     * 0 means all houses; any other value is the id of one house, sent to repo.listar.
     */
    private var filtro = 0L
    /**
     * Paging cursor: the id of the last vehicle drawn, sent as the starting point when more
     * vehicles are requested.
     */
    private var ultimo = 0L
    /**
     * fotoActual is the stored photo decoded from the vehicle detail; fotoPendiente is a newly
     * cropped photo, and only it is sent on save.
     */
    private var fotoActual: ByteArray? = null
    private var fotoPendiente: ByteArray? = null
    private var imagenEditor: ImageView? = null
    private var editor: Dialog? = null
    /**
     * True while a trabajo call is running, so only one operation with its progress box runs at a
     * time.
     */
    private var ocupada = false

    fun mostrar() {
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = col(activity).apply { setPadding(20, 20, 20, 20); setBackgroundColor(bg) }
        raiz.item(text(activity, "Vehículos de las casas", 24f, dark, true), 0)
        raiz.item(Ui.button(activity, "Volver", true) { ventana.dismiss() })
        val scroll = ScrollView(activity).apply { addView(cuerpo) }
        raiz.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        ventana.setContentView(raiz)
        // Closing the list also closes any open editor, so no editor outlives its screen.
        ventana.setOnDismissListener { editor?.dismiss() }
        ventana.show()
        ventana.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The first load starts from cursor 0 and builds the header buttons.
        cargar(true)
    }

    /**
     * Shows a non-cancelable progress box with msg, runs accion on the IO dispatcher, then on the
     * main thread dismisses the box, clears ocupada and passes the result to cuando. If accion
     * throws, the exception message is shown in an alert instead.
     */
    private fun <T> trabajo(msg: String, accion: () -> T, cuando: (T) -> Unit) {
        // A request made while another is running is silently dropped, for example a second tap on
        // Save.
        if (ocupada) return
        ocupada = true
        val caja = col(activity).apply {
            setPadding(28, 24, 28, 24)
            addView(ProgressBar(activity))
            item(text(activity, msg, 18f))
        }
        val aviso = AlertDialog.Builder(activity).setView(caja).setCancelable(false).create()
        aviso.show()
        activity.lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { accion() }
                aviso.dismiss()
                ocupada = false
                // The result is discarded if the list screen was closed or the activity is
                // finishing while the call ran.
                if (ventana.isShowing && !activity.isFinishing) cuando(r)
            } catch (e: Exception) {
                aviso.dismiss()
                ocupada = false
                if (ventana.isShowing && !activity.isFinishing) AlertDialog.Builder(activity)
                    .setTitle("Mis vehículos")
                    .setMessage(e.message ?: "No se pudo completar la operación.")
                    .setPositiveButton("Entendido", null)
                    .show()
            }
        }
    }

    /**
     * Loads the houses and one page of vehicles. With reiniciar true it clears the screen and
     * starts from cursor 0 with the current filter; with false it appends the page after ultimo
     * below the rows already shown.
     */
    private fun cargar(reiniciar: Boolean) {
        trabajo("Consultando vehículos…", {
            // Both queries run in the same IO block, so houses and vehicles always arrive
            // together.
            repo.casas() to repo.listar(filtro, if (reiniciar) 0L else ultimo)
        }) { (listaCasas, vehiculos) ->
            casas = listaCasas
            if (reiniciar) {
                // A reset removes every row, including a leftover "show more" button, and restarts
                // the cursor.
                cuerpo.removeAllViews()
                ultimo = 0L
                cuerpo.item(Ui.button(activity, "＋ Agregar vehículo") { editar(null) })
                // The header shows the filtered house number, or "Todas mis casas" when filtro is
                // 0.
                val textoCasa = if (filtro != 0L) {
                    "CASA " + (casas.firstOrNull { texto(it, "id").toLong() == filtro }?.let { texto(it, "numero_casa") })
                } else "Todas mis casas"
                cuerpo.item(Ui.button(activity, textoCasa, true) {
                    val items = (listOf("Todas mis casas") + casas.map { "CASA " + texto(it, "numero_casa") }).toTypedArray()
                    DialogoTarjetas(activity).setTitle("Vehículos de la casa")
                        .opcionesTarjetas(items) { _, i ->
                            filtro = if (i == 0) 0L else texto(casas[i - 1], "id").toLong()
                            cargar(true)
                        }.show()
                })
                if (vehiculos.isEmpty()) {
                    cuerpo.item(text(activity, "Todavía no hay vehículos registrados en estas casas."))
                }
            }
            // Se muestran 40 por página; el último id sirve para pedir la siguiente.
            for (veh in vehiculos.take(40)) {
                // Overwritten on every drawn row, so after the loop it holds the id of the 40th,
                // or last, vehicle on this page.
                ultimo = texto(veh, "id").toLong()
                val caja = Ui.card(activity)
                caja.item(text(activity, texto(veh, "placas"), 22f, dark, true), 0)
                val desc = listOf(texto(veh, "marca"), texto(veh, "modelo"), texto(veh, "color"))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                caja.item(text(activity, desc), 5)
                val casa = texto(veh, "numero_casa")
                // A vehicle with no linked person is shown as belonging to the house owner.
                val persona = texto(veh, "persona").ifBlank { "Propietario de la casa" }
                caja.item(text(activity, "CASA $casa · $persona"), 5)
                caja.item(Ui.button(activity, "Ver / editar y fotografía", true) {
                    // The full detail, including the photo, is fetched before the editor opens.
                    trabajo("Cargando vehículo…", { repo.detalle(texto(veh, "id").toLong()) }) { editar(it) }
                })
                caja.item(Ui.button(activity, "Eliminar vehículo", true) {
                    DialogoTarjetas(activity).setTitle("¿Eliminar ${texto(veh, "placas")}?")
                        .opcionesTarjetas(arrayOf("Eliminar vehículo", "Conservar")) { _, pos ->
                            if (pos != 0) return@opcionesTarjetas
                            // eliminar returns whether the TAG deactivation was handled, and that
                            // choice picks which of the two messages is shown.
                            trabajo("Eliminando vehículo…", { repo.eliminar(texto(veh, "id").toLong()) }) { desactivado ->
                                DialogoTarjetas(activity).setTitle("Vehículo eliminado").setMessage(
                                    if (desactivado) "El vehículo se eliminó. Si tenía TAG, el host procesará su desactivación."
                                    else "El vehículo se eliminó. Administración debe revisar la desactivación del TAG pendiente."
                                ).setPositiveButton("Entendido", null).show()
                                // The list is reloaded from the start, so the deleted row
                                // disappears and paging restarts.
                                cargar(true)
                            }
                        }.show()
                })
                cuerpo.item(caja)
            }
            // Getting more than 40 rows means another page exists. For example, 41 rows draw 40,
            // leave ultimo at the 40th id and add this button.
            if (vehiculos.size > 40) {
                val mas = Ui.button(activity, "Mostrar más vehículos", true) {}
                mas.setOnClickListener {
                    // The button removes itself before loading, so the next page is appended where
                    // it stood.
                    cuerpo.removeView(mas)
                    cargar(false)
                }
                cuerpo.item(mas)
            }
        }
    }

    /**
     * Opens the add/edit form; base null or an id of 0 means a new vehicle. Field values live in
     * local vars that the pickers change and Save reads.
     */
    private fun editar(base: Map<String, Any?>?) {
        // A vehicle needs a house, so with no houses loaded the form is not opened.
        if (casas.isEmpty()) {
            Toast.makeText(activity, "No tienes casas activas para registrar vehículos.", Toast.LENGTH_LONG).show()
            return
        }
        val id = base?.let { texto(it, "id") }?.toLongOrNull() ?: 0L
        // The house comes from the vehicle, then from the active filter, then from the first house
        // loaded.
        var casa = base?.let { texto(it, "idpropiedad") }?.toLongOrNull()
            ?: filtro.takeIf { it > 0 } ?: texto(casas.first(), "id").toLong()
        // Member 0 stands for the house owner, matching option 0 of the member picker.
        var miembro = base?.let { texto(it, "idmiembro") }?.toLongOrNull() ?: 0L
        var persona = base?.let { texto(it, "persona") }?.takeIf { it.isNotBlank() } ?: "Propietario de la casa"
        // "moto" and "motocicleta" both become "moto"; any other value, including a missing one,
        // becomes "auto".
        var tipo = if (base?.let { texto(it, "tipo") } in listOf("moto", "motocicleta")) "moto" else "auto"
        // Current brand, model and color; an empty string means unspecified, and the catalog
        // pickers update these entries.
        val catalogo = mutableMapOf("marca" to (base?.let { texto(it, "marca") } ?: ""),
            "modelo" to (base?.let { texto(it, "modelo") } ?: ""),
            "color" to (base?.let { texto(it, "color") } ?: ""))
        // Clears any photo left over from an earlier editor, so Save sends only a photo taken in
        // this session.
        fotoPendiente = null
        fotoActual = decodificarFoto(base?.let { texto(it, "foto") } ?: "")
        // editor is set so that recibirFoto and recibirGaleria act only while this dialog is
        // showing.
        val dialogo = Dialog(activity).also { editor = it }
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = col(activity).apply { setPadding(24, 20, 24, 20); setBackgroundColor(bg) }
        raiz.item(text(activity, if (id == 0L) "Agregar vehículo" else "Editar vehículo", 24f, dark, true), 0)
        raiz.item(text(activity, "Placa", 16f, green, true), 12)
        val placas = Ui.input(activity, "Ejemplo: ABC1234 (obligatorio)").apply {
            setText(base?.let { texto(it, "placas") }.orEmpty())
            // Plates are forced to upper case and capped at 16 characters as they are typed.
            filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(16))
        }
        raiz.item(placas)

        val btnMiembro = Ui.button(activity, "Persona: $persona", true) {}
        val filaCasa = casas.firstOrNull { texto(it, "id").toLong() == casa }
        val btnCasa = Ui.button(activity, "CASA ${filaCasa?.let { texto(it, "numero_casa") }}", true) {}
        // La casa solo se elige al registrar un vehículo nuevo.
        btnCasa.setOnClickListener {
            if (id == 0L) DialogoTarjetas(activity).setTitle("Casa del vehículo")
                .opcionesTarjetas(casas.map { "CASA ${texto(it, "numero_casa")}" }.toTypedArray()) { _, i ->
                    casa = texto(casas[i], "id").toLong(); miembro = 0L; persona = "Propietario de la casa"
                    btnMiembro.text = "Persona: $persona"; btnCasa.text = "CASA ${texto(casas[i], "numero_casa")}"
                }.show()
        }
        raiz.item(btnCasa)

        btnMiembro.setOnClickListener {
            // Members are queried for whatever house is selected at tap time.
            trabajo("Consultando miembros de la casa…", { repo.miembros(casa) }) { miembros ->
                val opciones = (listOf("Propietario de la casa") + miembros.map { texto(it, "nombre") }).toTypedArray()
                DialogoTarjetas(activity).setTitle("Persona vinculada al vehículo")
                    .opcionesTarjetas(opciones) { _, i ->
                        miembro = if (i == 0) 0L else texto(miembros[i - 1], "id").toLong()
                        persona = if (i == 0) "Propietario de la casa" else texto(miembros[i - 1], "nombre")
                        btnMiembro.text = "Persona: $persona"
                    }.show()
            }
        }
        raiz.item(btnMiembro)

        val btnTipo = Ui.button(activity, if (tipo == "auto") "Automóvil" else "Motocicleta", true) {}
        btnTipo.setOnClickListener {
            DialogoTarjetas(activity).setTitle("Tipo de vehículo")
                .opcionesTarjetas(arrayOf("Automóvil", "Motocicleta")) { _, i ->
                    tipo = if (i == 0) "auto" else "moto"
                    btnTipo.text = if (i == 0) "Automóvil" else "Motocicleta"
                }.show()
        }
        raiz.item(btnTipo)

        for ((campo, titulo) in listOf("marca" to "Marca", "modelo" to "Modelo", "color" to "Color")) {
            // Empty values show "Seleccionar" here and "Sin especificar" after an explicit empty
            // choice.
            val boton = Ui.button(activity, "$titulo: ${catalogo.getValue(campo).ifBlank { "Seleccionar" }}", true) {}
            boton.setOnClickListener {
                buscarCatalogo(campo, titulo) { elegido ->
                    catalogo[campo] = elegido
                    boton.text = "$titulo: ${elegido.ifBlank { "Sin especificar" }}"
                }
            }
            raiz.item(boton)
        }
        val imagen = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.WHITE)
            contentDescription = "Foto del vehículo. Toca para ajustar."
        }
        imagenEditor = imagen
        // Shows the stored photo as a preview, if there is one.
        fotoActual?.let { imagen.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        raiz.item(imagen, 12, Ui.dp(activity, 210))
        imagen.setOnClickListener {
            (fotoPendiente ?: fotoActual)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { recibirFoto(it) }
        }
        raiz.item(Ui.row(activity).apply {
            // Only starts the camera; the bitmap comes back through recibirFoto.
            addView(Ui.button(activity, "Tomar foto", true) { camara() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.button(activity, "Galería", true) { galeria() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        raiz.item(text(activity, "Administración asigna los TAG y permisos de acceso.", 15f))
        raiz.item(Ui.button(activity, "Guardar vehículo") {
            // Fewer than 4 non-blank characters blocks saving and focuses the plate field.
            if (placas.text.toString().trim().length < 4) {
                placas.error = "Escribe las placas"
                placas.requestFocus(); return@button
            }
            // Values are copied at tap time, so the IO call uses the values the user saw even if a
            // picker changes them later.
            val casaFinal = casa; val miembroFinal = miembro; val tipoFinal = tipo; val placasFinal = placas.text.toString()
            val marca = catalogo.getValue("marca"); val modelo = catalogo.getValue("modelo"); val color = catalogo.getValue("color")
            // Null when no new photo was chosen during this edit.
            val foto = fotoPendiente
            trabajo("Guardando vehículo…", {
                repo.guardar(id, casaFinal, miembroFinal, placasFinal, tipoFinal, marca, modelo, color, foto)
            }) {
                // On success the editor references are cleared, so late photo callbacks are
                // ignored, and the list reloads from the start.
                dialogo.dismiss(); editor = null; imagenEditor = null
                Toast.makeText(activity, "Vehículo guardado correctamente.", Toast.LENGTH_LONG).show()
                cargar(true)
            }
        })
        raiz.item(Ui.button(activity, "Volver", true) { dialogo.dismiss(); editor = null; imagenEditor = null })
        dialogo.setContentView(ScrollView(activity).apply { addView(raiz) })
        dialogo.show()
        dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Search dialog for one catalog field, where campo is the repository key and titulo the label
     * shown. Every text change restarts a debounced query; elegir receives the chosen name, or ""
     * for "Sin especificar".
     */
    private fun buscarCatalogo(campo: String, titulo: String, elegir: (String) -> Unit) {
        val dialogo = Dialog(activity)
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val caja = col(activity).apply { setPadding(20, 20, 20, 20); setBackgroundColor(bg) }
        caja.item(text(activity, "Buscar $titulo", 23f, dark, true), 0)
        val buscar = Ui.input(activity, "Buscar por nombre o número")
        caja.item(buscar)
        val estado = text(activity, "Consultando catálogo…", 15f)
        caja.item(estado)
        val agregar = Ui.button(activity, "＋ Agregar al catálogo") {}.apply { visibility = View.GONE }
        caja.item(agregar)
        val lista = col(activity)
        caja.addView(ScrollView(activity).apply { addView(lista) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        caja.item(Ui.button(activity, "Sin especificar", true) { elegir(""); dialogo.dismiss() })
        caja.item(Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        // Shared by the nested cargar and the dismiss listener: version numbers the searches, and
        // tarea is the running one.
        var version = 0
        var tarea: Job? = null
        fun cargar() {
            agregar.visibility = View.GONE
            // Cada búsqueda lleva su revisión para descartar respuestas ya superadas.
            val revision = ++version
            val consulta = buscar.text.toString()
            // Any earlier search still waiting or running is cancelled before a new one starts.
            tarea?.cancel()
            tarea = activity.lifecycleScope.launch {
                try {
                    // Debounce: typing "FOR" quickly cancels the searches for "F" and "FO" during
                    // their 300 ms wait, so only "FOR" queries.
                    delay(300)
                    estado.text = "Consultando catálogo…"
                    val resultado = withContext(Dispatchers.IO) { repo.catalogo(campo, consulta) }
                    // A blocking repository call may finish after being superseded, so results
                    // from an old revision or a closed dialog are dropped.
                    if (revision != version || !dialogo.isShowing) return@launch
                    lista.removeAllViews()
                    // The add button appears only for 1 to 80 characters containing a letter or
                    // digit, with no returned name equal to it ignoring case.
                    val nombre = consulta.trim().uppercase()
                    val valido = nombre.length in 1..80 && nombre.any { it.isLetterOrDigit() }
                    val existe = resultado.any { texto(it, "nombre").equals(nombre, true) }
                    agregar.visibility = if (valido && !existe) View.VISIBLE else View.GONE
                    agregar.text = "＋ Agregar «$nombre»"
                    estado.text = when {
                        // At most 60 buttons are drawn; a longer result asks the user to type
                        // more.
                        resultado.size > 60 -> "Primeras 60 coincidencias. Escribe más para precisar."
                        resultado.isEmpty() -> "Sin coincidencias."
                        else -> "Selecciona una opción"
                    }
                    for (opcion in resultado.take(60)) {
                        lista.item(Ui.button(activity, texto(opcion, "nombre"), true) {
                            elegir(texto(opcion, "nombre")); dialogo.dismiss()
                        }, 6)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a superseded search is not reported as an error.
                    throw e
                } catch (e: Exception) {
                    // Errors are shown only if no newer search has started.
                    if (revision == version) estado.text = e.message ?: "No se pudo consultar el catálogo."
                }
            }
        }
        agregar.setOnClickListener {
            val nombre = buscar.text.toString().trim()
            DialogoTarjetas(activity).setTitle("Agregar $titulo")
                .setMessage("¿Agregar «${nombre.uppercase()}» al catálogo?")
                .opcionesTarjetas(arrayOf("Agregar y seleccionar", "Volver")) { _, pos ->
                    if (pos != 0) return@opcionesTarjetas
                    // agregarCatalogo returns the stored row, whose name is what gets selected.
                    trabajo("Guardando en el catálogo…", { repo.agregarCatalogo(campo, nombre) }) { opcion ->
                        if (!dialogo.isShowing) return@trabajo
                        elegir(texto(opcion, "nombre")); dialogo.dismiss()
                        Toast.makeText(activity, "Opción lista para usar.", Toast.LENGTH_SHORT).show()
                    }
                }.show()
        }
        buscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = cargar()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Bumping version makes any in-flight result stale even if the IO call does not stop.
        dialogo.setOnDismissListener { version++; tarea?.cancel() }
        dialogo.setContentView(caja)
        dialogo.show()
        dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The first search runs with an empty query.
        cargar()
    }

    /**
     * Accepts plain base64 or a JPEG data URL. The MIME decoder skips characters outside the
     * base64 alphabet, such as line breaks; blank input or a decoding failure gives null.
     */
    private fun decodificarFoto(foto: String): ByteArray? = runCatching {
        val limpio = foto.trim().removePrefix("data:image/jpeg;base64,")
        if (limpio.isBlank()) null else Base64.getMimeDecoder().decode(limpio)
    }.getOrNull()

    /**
     * Opens the crop dialog for bmp only while an editor is showing. The cropped result becomes
     * the pending photo and the preview.
     */
    fun recibirFoto(bmp: Bitmap?) {
        bmp ?: return
        if (editor?.isShowing != true) return
        AjusteFotoMiembro(activity, bmp, true) { recortado ->
            if (editor?.isShowing != true) return@AjusteFotoMiembro
            val salida = ByteArrayOutputStream()
            recortado.compress(Bitmap.CompressFormat.JPEG, 84, salida)
            val bytes = salida.toByteArray()
            // The cropped image is JPEG-encoded at quality 84. Over 600,000 bytes it is rejected,
            // and the previous pending photo stays.
            if (bytes.size > 600_000) {
                Toast.makeText(activity, "La fotografía es demasiado grande.", Toast.LENGTH_LONG).show()
                return@AjusteFotoMiembro
            }
            fotoPendiente = bytes
            imagenEditor?.setImageBitmap(recortado)
        }.mostrar()
    }

    /**
     * Reads the gallery image in three passes: bounds only, a scaled decode, then EXIF
     * orientation. It then hands the upright bitmap to recibirFoto. Any failure ends in a toast
     * with its message.
     */
    fun recibirGaleria(uri: Uri?) {
        uri ?: return
        if (editor?.isShowing != true) return
        runCatching {
            // With inJustDecodeBounds only the size is read, so huge images are not loaded into
            // memory.
            val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, limites) }
            require(limites.outWidth > 0 && limites.outHeight > 0) { "No se pudo leer la fotografía." }
            var muestra = 1
            // Doubles the sample until the longest side fits 1600. For 4000×3000, 4000 and 2000
            // are too large, so muestra becomes 4 and decodes at 1000×750.
            while (maxOf(limites.outWidth, limites.outHeight) / muestra > 1600) muestra *= 2
            val bmp = activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestra })
            } ?: error("No se pudo abrir la foto.")
            // The stream is opened a third time, because each decode consumes its stream.
            val orientacion = activity.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            val matriz = Matrix()
            when (orientacion) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matriz.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matriz.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matriz.postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matriz.postScale(-1f, 1f)
            }
            // Orientations other than the three rotations and the horizontal flip leave the matrix
            // as identity, and the decoded bitmap is used as is.
            recibirFoto(if (matriz.isIdentity) bmp else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matriz, true))
        }.onFailure { Toast.makeText(activity, it.message ?: "No se pudo leer la foto.", Toast.LENGTH_LONG).show() }
    }
}
