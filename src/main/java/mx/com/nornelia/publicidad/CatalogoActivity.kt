/*
 * Builds every screen of the classifieds and wholesale flow in code. The screens are the ad
 * listing with filters and paging, ad detail, the ad editor with photos and GPS, wholesale lines,
 * quotes and orders, admin catalogs and a local interest cart. Each screen starts with base(),
 * which replaces the whole content view and records its name in pantalla; back or "Volver" returns
 * to lista() unless the listing is showing. Network work goes through trabajo(), which runs one
 * job at a time on the IO dispatcher and then continues on the main thread. onCreate must load the
 * profile and meta before lista() runs, because the listing reads api and meta.
 */
package mx.com.nornelia.publicidad

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that a subclass can override cargarPerfil. Screen state lives in mutable fields shared
 * by all screens, and each screen builder resets the parts it owns.
 */
open class CatalogoActivity : ComponentActivity() {
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var estado: TextView
    /**
     * Assigned inside onCreate's first trabajo job. Any screen that touches it before that job
     * finishes would throw, so lista() is only reached from the job's continuation.
     */
    internal lateinit var api: MercadoApi
    /**
     * Response of api.get(). The "opciones" and "zonas" entries feed the listing spinners, the
     * photo limits read by editar and prepararFoto, and the company title. planes() and
     * adminEditar's save refresh it.
     */
    private var meta = JSONObject()
    /**
     * Listing filters sent with every lista() call. Each filter change resets pagina to 0 so a new
     * query starts on its first page.
     */
    private var tipo = "INMUEBLE"; private var zona = 0; private var buscar = ""; private var pagina = 0
    /**
     * modo is the server action name lista() calls: "catalogo", "mis_anuncios" or
     * "admin.catalogo". ocupada is true while a trabajo job runs.
     */
    private var modo = "catalogo"; private var ocupada = false

    /**
     * Runs inside trabajo's IO block, so an override runs off the main thread.
     */
    protected open fun cargarPerfil(): MercadoPerfil = MercadoPerfil.local(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to INMUEBLE, the same default used by the field.
        tipo = intent.getStringExtra("tipo") ?: "INMUEBLE"
        // For this one package name a MAYORISTA request becomes INMUEBLE, matching lista(), which
        // hides MAYORISTA and EMPRESA there.
        if (packageName == "mx.com.belvera.app" && tipo == "MAYORISTA") tipo = "INMUEBLE"
        // Same rule as the title bar button: on the listing, back closes the activity; on any
        // other screen it rebuilds the listing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (pantalla == "lista") finish() else lista() }
        })
        // Must run before trabajo, which writes to estado and body; both are lateinit and created
        // here.
        base("Catálogos Plazuela")
        // Loads the profile, creates the API client and fetches meta in one background job. A
        // profile limited to orders forces the MAYORISTA type before the first listing.
        trabajo("Conectando…", {
            api = MercadoApi(cargarPerfil()); meta = api.get()
            if (api.perfil.soloPedidos) tipo = "MAYORISTA"
            meta
        }) { lista() }
    }

    /**
     * Throws away the previous screen: root, estado and body are recreated, so views built earlier
     * are no longer attached and any old status text disappears.
     */
    private fun base(t: String) {
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xfff1f8f4.toInt()); setPadding(8,8,8,8) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xff065b2d.toInt()); setPadding(14,14,14,14)
            addView(texto(t, 21f, Color.WHITE, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(boton("‹ Volver") { if (pantalla == "lista") finish() else lista() })
        })
        // Shows trabajo's progress text and, on failure, the exception message.
        estado = texto("", 14f, 0xff912f23.toInt()); root.addView(estado)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16,16,16,16) }
        // Width MATCH_PARENT, height 0 and weight 1, so the scroll area fills whatever the title
        // bar and status line leave.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f))
        setContentView(root)
    }
    /**
     * Only the value "lista" is tested, by the back handlers; other values just name the current
     * screen.
     */
    private var pantalla = "lista"
    /**
     * EditTexts of the current form, keyed by field name. Forms clear it before building, and the
     * save handlers read keys with !!, so a key must have been created by campo() on the same
     * screen.
     */
    private val campos = mutableMapOf<String, EditText>()
    /**
     * New photos not yet uploaded, each held as full-size JPEG and thumbnail JPEG as returned by
     * prepararFoto.
     */
    private val fotos = mutableListOf<Pair<ByteArray, ByteArray>>() // full, miniatura
    /**
     * Ids of already uploaded photos the user marked for removal. The server removal happens only
     * during the save sequence.
     */
    private val quitar = mutableSetOf<String>()
    /**
     * existentes holds the server photos of the ad being edited. The count the ad will end with is
     * existentes.length() - quitar.size + fotos.size; for example 4 existing, 1 marked and 2 new
     * gives 5, so with maxFotos 6 one more photo fits. editor is the ad JSON being edited and is
     * null outside the editor.
     */
    private var existentes = JSONArray(); private var maxFotos = 6; private var editor: JSONObject? = null
    /**
     * proveedor and selectorLinea remember the last wholesale listing to return to. carrito maps
     * product id to quantity in thousandths. pedidoId is regenerated whenever the cart changes, so
     * repeating "Confirmar pedido" with an unchanged cart sends the same id.
     */
    private var proveedor = ""; private var selectorLinea = 0; private val carrito = mutableMapOf<String, Long>(); private var pedidoId = nuevoId()
    /**
     * Created by editar(); pintarFotos checks isInitialized before using it.
     */
    private lateinit var fotosPanel: LinearLayout
    /**
     * Registered as a field initializer, which satisfies the AndroidX rule that result launchers
     * are registered before the activity starts. Up to 10 images are read and prepared on IO, then
     * added until the photo cap is hit; the break drops the rest with one warning. Example: cap 6
     * and 5 counted, picking 3 adds one and drops two.
     */
    private val galeria = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        if (uris.isNotEmpty()) trabajo("Preparando fotografías…", { uris.map { prepararFoto(contentResolver.openInputStream(it)!!.use { s -> s.readBytes() }) } }) { items ->
            for (f in items) { if (existentes.length() - quitar.size + fotos.size >= maxFotos) { aviso("Se alcanzó el máximo de fotos."); break }; fotos += f }
            pintarFotos()
        }
    }
    /**
     * Target file given to the camera by fotoCamara and read back in captura.
     */
    private var camara: File? = null
    /**
     * TakePicture writes into the Uri passed to launch and reports only a boolean, so the bytes
     * come from the file kept in camara.
     */
    private val captura = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = camara
        // When the limit is already reached, the camera photo is dropped. The temporary file is
        // deleted once read, even when the photo is refused.
        if (ok && f != null) trabajo("Preparando fotografía…", { try { prepararFoto(f.readBytes()) } finally { f.delete() } }) { if (existentes.length() - quitar.size + fotos.size < maxFotos) fotos += it; pintarFotos() }
    }
    /**
     * After a grant the photo is taken right away, without a second tap.
     */
    private val permisoCamara = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) fotoCamara() else aviso("Permite la cámara para tomar la fotografía.")
    }
    /**
     * Either fine or coarse location is enough, since tomarGps accepts either grant.
     */
    private val permisoGps = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) tomarGps() else aviso("Puedes capturar el GPS manualmente.")
    }
    /**
     * While another job runs the call is dropped, not queued. Button taps are blocked separately
     * by boton's ocupada check.
     */
    private fun <T> trabajo(t: String, f: () -> T, ok: (T) -> Unit = {}) {
        if (ocupada) return; ocupada = true; body.isEnabled = false; estado.text = t; lifecycleScope.launch {
            // ok runs on the main thread after the busy flag is cleared, so it may start a further
            // trabajo. An exception thrown by ok lands in the same catch and its message is shown
            // in estado.
            try { val r = withContext(Dispatchers.IO) { f() }; ocupada = false; body.isEnabled = true; estado.text = ""; ok(r) }
            catch (e: Exception) { ocupada = false; body.isEnabled = true; estado.text = e.message ?: "No se pudo completar la solicitud." }
        }
    }
    /**
     * Shared label factory; bold keeps the current typeface family, and the 7 px vertical padding
     * spaces stacked labels.
     */
    private fun texto(t: String, size: Float = 16f, color: Int = 0xff17452f.toInt(), bold: Boolean = false) = TextView(this).apply { text = t; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0,7,0,7) }
    /**
     * Every button ignores taps while a trabajo job is running.
     */
    private fun boton(t: String, color: Int = 0xff176eaa.toInt(), f: () -> Unit) = Button(this).apply { text = t; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(color); setOnClickListener { if (!ocupada) f() } }
    private fun aviso(t: String) = AlertDialog.Builder(this).setMessage(t).setPositiveButton("Aceptar", null).show()

    /**
     * items pairs a value with its label; the spinner shows labels and the callback receives the
     * value. When actual is not in the list, indexOfFirst returns -1, which is coerced to position
     * 0.
     */
    private fun opcion(rotulo: String, items: List<Pair<String,String>>, actual: String = "", cambio: (String) -> Unit) = Spinner(this).also { s ->
        body.addView(texto(rotulo, 14f, 0xff086835.toInt(), true))
        s.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items.map { it.second })
        s.setSelection(items.indexOfFirst { it.first == actual }.coerceAtLeast(0))
        // Fixed height of 56 px; the listener is attached after setSelection.
        body.addView(s, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,56)); s.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The spinner reports its initial selection once after layout; only later changes are user choices.
            private var inicial = true
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (inicial) inicial = false else cambio(items[position].first) }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
    /**
     * Rebuilds the listing from scratch, and every filter control calls lista() again. editor is
     * cleared because the editor screen is left.
     */
    private fun lista() {
        pantalla = "lista"; editor = null; base(if (api.perfil.soloPedidos) "Pedidos Plazuela" else "Bienes raíces y servicios")
        // Catalog types offered; the EMPRESA label comes from meta options with a default.
        // Choosing a type also returns to catalog mode.
        if (!api.perfil.soloPedidos) { opcion("Catálogo", listOf("INMUEBLE" to "🏠 Bienes raíces","TECNICO" to "🛠 Técnicos y servicios",
            "EMPRESA" to meta.getJSONObject("opciones").optString("titulo_empresa","Servicios Plazuela"),"MAYORISTA" to "📦 Mayoristas","VECINO" to "🛍 Entre vecinos").filterNot { packageName == "mx.com.belvera.app" && it.first in listOf("MAYORISTA","EMPRESA") }, tipo) { tipo = it; modo = "catalogo"; pagina = 0; lista() } }
        // Zone value "0" means all zones; the chosen id string is parsed back to Int.
        opcion("Zona", listOf("0" to "Todas las zonas") + meta.getJSONArray("zonas").filasMercado().map { it.txt("id") to it.txt("nombre") }, zona.toString()) { zona = it.toInt(); pagina = 0; lista() }
        // Typing alone does not filter; the text is applied only when Buscar is tapped.
        val q = EditText(this).apply { hint = "Buscar por descripción o ubicación"; setText(buscar) }; body.addView(q); body.addView(boton("Buscar") { buscar = q.text.toString(); pagina = 0; lista() })
        // Toggles between the public catalog and the user's own ads.
        if (!api.perfil.soloPedidos) { body.addView(boton(if (modo == "mis_anuncios") "Ver catálogo" else "Mis anuncios") { modo = if (modo == "mis_anuncios") "catalogo" else "mis_anuncios"; pagina = 0; lista() })
        // Publish shows for INMUEBLE or VECINO, or when the profile has rootApi or moderador, but
        // EMPRESA needs rootApi. Example: TECNICO with moderador shows it; EMPRESA with only
        // moderador hides it.
        if ((tipo == "INMUEBLE" || tipo == "VECINO" || api.perfil.rootApi.isNotBlank() || api.perfil.moderador.isNotBlank()) && (tipo != "EMPRESA" || api.perfil.rootApi.isNotBlank())) body.addView(boton("＋ Publicar", 0xff79599a.toInt()) { editar(null) })
        // Administrators can switch to the moderation listing or open the settings menu.
        if (api.perfil.rootApi.isNotBlank()) { body.addView(boton("Moderar todos los anuncios", 0xff79599a.toInt()) { modo = "admin.catalogo"; lista() }); body.addView(boton("Administración: zonas, tarifas y opciones", 0xff9b6b20.toInt()) { adminMenu() }) } }
        if (!api.perfil.soloPedidos) body.addView(boton("🛒 Mi carrito de interés") { carritoInteres() })
        body.addView(boton("Mis pedidos") { pedidos("") })
        // The action called is modo itself, with the filters and the profile's community as
        // parameters.
        trabajo("Consultando anuncios…", { api.call(modo, "tipo" to tipo, "zona" to zona, "buscar" to buscar, "pagina" to pagina, "comunidad" to api.perfil.comunidad) }) { r ->
            for (a in r.getJSONArray("anuncios").filasMercado()) tarjeta(a)
            body.addView(texto("${r.optInt("total")} anuncios · página ${pagina + 1}", 13f))
            if (pagina > 0) body.addView(boton("Anterior") { pagina--; lista() })
            // Pages hold 40 ads. With total 95, page index 1 shows Siguiente since 2*40=80<95;
            // page index 2 does not since 120≥95.
            if ((pagina + 1) * 40 < r.optInt("total")) body.addView(boton("Siguiente") { pagina++; lista() })
        }
    }
    /**
     * Adds one ad card to body; the buttons depend on modo and on whether the profile has rootApi.
     */
    private fun tarjeta(a: JSONObject) {
        val id = a.txt("id"); val portada = a.txt("portada")
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16,12,16,16); setBackgroundColor(Color.WHITE) }
        body.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 16 })
        // Passing anuncio makes a tap fetch the ad's full photo list instead of showing only the
        // cover.
        if (portada.isNotEmpty()) imagen(card, portada, 180, true, anuncio = id)
        card.addView(texto(a.txt("titulo"), 21f, bold = true)); card.addView(texto(a.txt("zona_nombre"), 13f))
        card.addView(texto("${a.txt("operacion")} · ${precio(a)}", 18f, bold = true))
        card.addView(texto("${a.txt("ubicacion")} · ${a.txt("metros")} m²", 14f))
        // Outside the public catalog the card also shows the ad's state and reason.
        if (modo != "catalogo") card.addView(texto("${a.txt("estado")} · ${a.txt("motivo")}", 13f))
        card.addView(boton("Ver anuncio") { detalle(id) })
        // Editing first fetches the full detail, so the editor gets the ad's photos and version
        // and not just the card fields.
        if (modo == "mis_anuncios" || api.perfil.rootApi.isNotBlank()) { card.addView(boton("Editar", 0xff79599a.toInt()) { trabajo("Abriendo anuncio…", { api.call("detalle", "id" to id).getJSONObject("anuncio") }) { editar(it) } })
            card.addView(boton("Eliminar", 0xffbe3131.toInt()) { confirmar("¿Eliminar este anuncio?") { cambiarEstado(id, "ELIMINADO") } }) }
        // Moderation buttons act at once, without confirmation.
        if (api.perfil.rootApi.isNotBlank()) { card.addView(boton("Bloquear", 0xffbe3131.toInt()) { cambiarEstado(id, "BLOQUEADO") }); card.addView(boton("Activar", 0xff167837.toInt()) { cambiarEstado(id, "ACTIVO") }) }
    }
    /**
     * A reason is sent only for BLOQUEADO; the listing reloads afterwards.
     */
    private fun cambiarEstado(id: String, s: String) = trabajo("Actualizando…", { api.call("estado", "id" to id, "estado" to s, "motivo" to if (s == "BLOQUEADO") "Bloqueado por administración" else "") }) { lista() }
    private fun confirmar(t: String, f: () -> Unit) = AlertDialog.Builder(this).setMessage(t).setPositiveButton("Continuar") { _, _ -> f() }.setNegativeButton("Volver", null).show()
    /**
     * Adds an ImageView of fixed height at once and loads its bytes in the background; a failed
     * load leaves it blank. A tap opens the viewer on the fetched photo list at index 0, or on
     * galeria at this photo's index.
     */
    private fun imagen(p: LinearLayout, id: String, alto: Int, mini: Boolean, galeria: List<String> = listOf(id), anuncio: String? = null) = ImageView(this).also { img ->
        img.scaleType = ImageView.ScaleType.FIT_CENTER; img.contentDescription = "Ampliar fotografía"; p.addView(img, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, alto)); img.setOnClickListener { if (anuncio != null) trabajo("Abriendo fotografías…", { api.call("detalle", "id" to anuncio).getJSONObject("anuncio").getJSONArray("fotos").filasMercado().map { it.txt("id") } }) { abrirGaleria(it, 0) } else abrirGaleria(galeria, galeria.indexOf(id).coerceAtLeast(0)) }; lifecycleScope.launch { runCatching { withContext(Dispatchers.IO) { descargarImagen(this@CatalogoActivity, id, mini) } }.getOrNull()?.let { img.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) } }
    }
    /**
     * Full-screen photo viewer with a counter, swipe and pinch zoom, and previous, next and close
     * buttons.
     */
    private fun abrirGaleria(ids: List<String>, inicio: Int) {
        if (ids.isEmpty()) return
        val dialog = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xff101b16.toInt()); setPadding(12, 12, 12, 12) }
        val contador = TextView(this).apply { setTextColor(Color.WHITE); textSize = 18f; setPadding(12, 16, 12, 16) }; root.addView(contador)
        val imagen = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Fotografía ampliada" }
        root.addView(imagen, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val barra = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }; root.addView(barra)
        // A start index out of range is clamped; for example 7 with 3 ids becomes 2.
        var indice = inicio.coerceIn(0, ids.lastIndex); var version = 0
        var touchX = 0f; var zoom = 1f
        // Each render bumps the version so that a slower load of a previous photo is ignored.
        fun render() { version++; contador.text = "Fotografías · ${indice + 1} / ${ids.size}"; imagen.setImageDrawable(null); imagen.scaleX = 1f; imagen.scaleY = 1f; zoom = 1f; val v = version; lifecycleScope.launch { runCatching { withContext(Dispatchers.IO) { descargarImagen(this@CatalogoActivity, ids[indice], false) } }.onSuccess { bytes -> if (version == v && dialog.isShowing) imagen.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) }.onFailure { if (version == v) contador.text = "" } } }
        // Wraps around both ends: with 3 ids, index 0 and delta -1 gives (0-1+3)%3 = 2.
        fun mover(delta: Int) { indice = (indice + delta + ids.size) % ids.size; render() }
        // Previous and next are disabled when only one photo exists.
        barra.addView(Button(this).apply { text = "‹ Anterior"; isEnabled = ids.size > 1; setOnClickListener { mover(-1) } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        barra.addView(Button(this).apply { text = "Siguiente ›"; isEnabled = ids.size > 1; setOnClickListener { mover(1) } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        barra.addView(Button(this).apply { text = "Cerrar ✕"; setOnClickListener { dialog.dismiss() } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Pinch zoom multiplies the current zoom and clamps it between 1x and 4x.
        val gesto = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean { zoom = (zoom * detector.scaleFactor).coerceIn(1f, 4f); imagen.scaleX = zoom; imagen.scaleY = zoom; return true }
        })
        // A tap toggles between 1x and 2x.
        imagen.setOnClickListener { zoom = if (zoom > 1f) 1f else 2f; imagen.scaleX = zoom; imagen.scaleY = zoom }
        // The scale detector sees every event first. On release, a horizontal move over 70 px
        // changes photo only when not zoomed (1.01 allows float noise); right is previous, left is
        // next. A move under 12 px counts as a tap. Example: a delta of -120 at zoom 1 goes to the
        // next photo.
        imagen.setOnTouchListener { v, e ->
            gesto.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> touchX = e.x
                MotionEvent.ACTION_UP -> {
                    val delta = e.x - touchX
                    if (zoom <= 1.01f && kotlin.math.abs(delta) > 70f) mover(if (delta > 0f) -1 else 1)
                    else if (kotlin.math.abs(delta) < 12f) v.performClick()
                }
            }
            // Consuming every event means the click listener runs only through performClick above.
            true
        }
        // The dialog is shown before the first render, so the isShowing check in render's load
        // passes.
        dialog.setContentView(root); dialog.show(); render()
    }
    /**
     * Fetches the ad, then builds the detail screen in the continuation.
     */
    private fun detalle(id: String) = trabajo("Consultando anuncio…", { api.call("detalle", "id" to id).getJSONObject("anuncio") }) { a ->
        pantalla = "detalle"; base(a.txt("titulo"))
        body.addView(texto(precio(a), 25f, bold = true))
        body.addView(texto(if (a.txt("tipo") == "INMUEBLE") "${a.txt("operacion")} · ${a.txt("metros")} m² · Construcción ${a.txt("construccion")} m²" else a.txt("rubro"), 16f))
        body.addView(texto(a.txt("descripcion"), 17f))
        body.addView(texto("Contacto: ${a.txt("contacto")}\nTeléfono público: ${a.txt("telefono")}\n${a.txt("correo")}\n${a.txt("ubicacion")}", 17f))
        // The full id list is passed to each image, so a tap opens the viewer at that photo.
        val fotos = a.getJSONArray("fotos").filasMercado().map { it.txt("id") }
        fotos.forEach { imagen(body, it, 300, false, fotos) }
        // The maps search link is built only when a latitude exists, with the coordinates
        // URL-encoded.
        if (a.txt("latitud").isNotEmpty()) body.addView(boton("📍 Ver ubicación GPS") { abrir("https://www.google.com/maps/search/?api=1&query=" + Uri.encode("${a.txt("latitud")},${a.txt("longitud")}")) })
        // Only digits are kept for the WhatsApp link; the button is hidden when none remain.
        val wa = a.txt("whatsapp").filter { it.isDigit() }; if (wa.isNotEmpty()) body.addView(boton("WhatsApp de contacto") { abrir("https://wa.me/$wa") })
        if (a.txt("tipo") in listOf("INMUEBLE","VECINO")) body.addView(boton("＋ Mi carrito") {
            // The cart stores a JSON snapshot of the ad under its id, so adding it again
            // overwrites the entry.
            getSharedPreferences("carrito_interes", Context.MODE_PRIVATE).edit().putString(id, a.toString()).apply()
            aviso("Agregado al carrito. No se realizó ningún cobro.")
        })
        body.addView(boton("Contactar · enviar mi teléfono") { contacto(a) })
        if (a.txt("tipo") == "MAYORISTA") { body.addView(boton("Ver líneas y hacer pedido") { productos(id, 0, false) })
            // Product management and received orders appear outside the public catalog or for
            // administrators.
            if (modo != "catalogo" || api.perfil.rootApi.isNotEmpty()) { body.addView(boton("Administrar productos", 0xff79599a.toInt()) { productos(id, 0, true) })
            body.addView(boton("Pedidos recibidos") { pedidos(id) }) } }
        if (modo == "mis_anuncios") body.addView(boton("Contratar publicidad / destacado", 0xff9b6b20.toInt()) { planes(id) })
    }
    /**
     * Adds a labeled field under key k, replacing any earlier field with that key. n enables
     * decimal and signed numeric input.
     */
    private fun campo(k: String, h: String, v: String = "", n: Boolean = false) { body.addView(texto(h, 14f, 0xff086835.toInt(), true)); campos[k] = EditText(this).apply { hint = h; setText(v); if (n) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED }; body.addView(campos[k], LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,56)) }
    /**
     * A null ad starts a new draft with a fresh id, version 0, the current type and the profile's
     * community.
     */
    private fun editar(a: JSONObject?) {
        pantalla = "editar"; base("Publicar anuncio"); campos.clear(); fotos.clear(); quitar.clear(); editor = a ?: JSONObject().put("id", nuevoId()).put("version",0).put("tipo",tipo).put("comunidad", api.perfil.comunidad)
        // tipo follows the edited ad, so after saving, the listing filters on that ad's type.
        val e = editor!!; tipo = e.txt("tipo"); maxFotos = meta.getJSONObject("opciones").optInt("max_fotos",6); existentes = e.optJSONArray("fotos") ?: JSONArray()
        campo("titulo", "Título", e.txt("titulo")); campo("rubro", if (tipo == "INMUEBLE") "Tipo de inmueble" else "Oficio o línea de servicio", e.txt("rubro"))
        // These locals are updated by the spinner callbacks and read by the save button's lambda.
        var operacion = e.optString("operacion", "VENTA")
        if (tipo == "INMUEBLE") opcion("Operación", listOf("VENTA" to "Venta","RENTA" to "Renta"), operacion) { operacion = it }
        var moneda = e.optString("moneda", "MXN")
        opcion("Divisa", listOf("MXN","USD","CAD","EUR").map { it to it }, moneda) { moneda = it }
        // Default zone: the ad's first zone, else the first zone in meta, else 0.
        var zonaSel = e.optJSONArray("zonas")?.optInt(0) ?: meta.getJSONArray("zonas").optJSONObject(0)?.optInt("id") ?: 0
        opcion("Zona del inmueble o servicio", meta.getJSONArray("zonas").filasMercado().map { it.txt("id") to it.txt("nombre") }, zonaSel.toString()) { zonaSel = it.toInt() }
        // Shown in currency units; for example 150000 cents becomes "1500.0".
        campo("precio", "Precio público" + if (tipo == "INMUEBLE") "" else " (0 = cotizar)", (e.optLong("precio_centavos") / 100.0).toString(), true)
        campo("descripcion", "Descripción", e.txt("descripcion")); campos["descripcion"]!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; campos["descripcion"]!!.minLines = 4; campos["descripcion"]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,180)
        // Property-only numeric fields, prefilled with "0" when absent.
        if (tipo == "INMUEBLE") for ((k, h) in listOf("metros" to "Terreno / superficie m²","construccion" to "Construcción m²","recamaras" to "Recámaras","banos" to "Baños","estacionamientos" to "Estacionamientos")) campo(k, h, e.optString(k, "0"), true)
        // Public location and contact fields; only latitud and longitud get numeric input.
        for ((k, h) in listOf("ubicacion" to "Ubicación o dirección pública","latitud" to "GPS · latitud","longitud" to "GPS · longitud","contacto" to "Quién vende o renta / contacto público","telefono" to "Teléfono público de contacto","whatsapp" to "WhatsApp público con lada","correo" to "Correo público")) campo(k, h, e.txt(k), k in listOf("latitud","longitud"))
        body.addView(boton("📍 Usar ubicación actual del inmueble") { if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) permisoGps.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) else tomarGps() })
        body.addView(texto("Revisa el GPS: debe corresponder al inmueble, no a otro lugar donde estés.", 13f))
        // The panel must exist before pintarFotos, which returns early otherwise.
        fotosPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; body.addView(fotosPanel); pintarFotos()
        body.addView(boton("Elegir fotografías", 0xff79599a.toInt()) { galeria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
        body.addView(boton("Tomar fotografía", 0xff79599a.toInt()) { if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permisoCamara.launch(Manifest.permission.CAMERA) else fotoCamara() })
        body.addView(texto("Las fotos, el precio, la ubicación y los contactos de este formulario serán públicos. No se toma tu teléfono privado de la ficha.", 14f))
        body.addView(boton("Guardar y publicar", 0xff167837.toInt()) {
            // Copying the editor's ad keeps fields the form does not edit, such as id, version and
            // fotos, in the saved payload; after a first save it is the saved ad, so a retry sends
            // the new version.
            val p = JSONObject(editor!!.toString()).put("accion","guardar").put("tipo_autor", api.perfil.tipoAutor).put("operacion",operacion).put("moneda",moneda).put("zonas", JSONArray().put(zonaSel))
            // Text fields are trimmed before sending.
            for (k in listOf("titulo","rubro","descripcion","ubicacion","contacto","telefono","whatsapp","correo","latitud","longitud")) p.put(k, campos[k]!!.text.toString().trim())
            // The price strips commas, multiplies by 100 and rounds half-up: "1,234.565" gives
            // 123457 cents. recamaras and estacionamientos must be whole numbers; "2.5" throws,
            // and the catch shows that exception's message.
            try { p.put("precio_centavos", decimal("precio").multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).longValueExact()); for (k in listOf("metros","construccion","banos")) p.put(k, decimal(k).toPlainString()); for (k in listOf("recamaras","estacionamientos")) p.put(k, decimal(k).intValueExact())
                // A property ad must end with at least one photo, counted after pending removals
                // and additions.
                if (tipo == "INMUEBLE" && existentes.length() - quitar.size + fotos.size < 1) throw IllegalArgumentException("Agrega una fotografía.")
                // Order on IO: save the ad, remove the marked photos, upload the new ones, then
                // publish. Each finished step updates quitar, fotos and existentes, so if a later
                // step fails a retry repeats only the remaining work.
                trabajo("Guardando anuncio…", {
                    val saved = api.post(p).getJSONObject("anuncio"); editor = saved; val ad = saved.txt("id")
                    // Iterates a copy because entries are removed from quitar during the loop.
                    quitar.toList().forEach { foto -> api.call("quitar_foto", "id" to ad, "foto" to foto); existentes = JSONArray(existentes.filasMercado().filterNot { it.txt("id") == foto }); quitar.remove(foto) }
                    fotos.toList().forEach { foto ->
                        val n = api.call("foto","id" to ad,"contenido" to Base64.encodeToString(foto.first, Base64.NO_WRAP),"miniatura" to Base64.encodeToString(foto.second, Base64.NO_WRAP))
                        // The uploaded photo joins existentes under the id the server returns.
                        existentes.put(JSONObject().put("id", n.txt("foto"))); fotos.remove(foto) }
                    api.call("publicar","id" to ad)
                }) { modo = "mis_anuncios"; lista(); aviso("Estado del anuncio: ${it.txt("estado")}") }
            } catch (ex: Exception) { aviso(ex.message ?: "Revisa los datos.") }
        })
    }
    /**
     * A missing, empty or unparsable field yields zero, and commas are stripped as thousands
     * separators: "1,500" gives 1500, and "abc" gives 0.
     */
    private fun decimal(k: String) = campos[k]?.text?.toString()?.trim()?.takeIf{it.isNotEmpty()}?.replace(",","")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
    /**
     * Redraws the photo panel: existing photos not marked for removal, then new photos from their
     * thumbnail bytes, each with its own remove button.
     */
    private fun pintarFotos() { if (!::fotosPanel.isInitialized) return; fotosPanel.removeAllViews(); existentes.filasMercado().filterNot { it.txt("id") in quitar }.forEach { val id = it.txt("id"); imagen(fotosPanel,id,150,true); fotosPanel.addView(boton("Quitar foto", 0xffbe3131.toInt()) { quitar += id; pintarFotos() }) }
        fotos.toList().forEach { foto -> val m = foto.second; fotosPanel.addView(ImageView(this).apply { setImageBitmap(BitmapFactory.decodeByteArray(m, 0, m.size)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150)); fotosPanel.addView(boton("Quitar nueva", 0xff79599a.toInt()) { fotos.remove(foto); pintarFotos() }) }
    }
    /**
     * Runs on IO inside trabajo. A bounds-only decode checks the dimensions without allocating the
     * bitmap. An unreadable image leaves outWidth at -1 and fails the require.
     */
    private fun prepararFoto(bytes: ByteArray): Pair<ByteArray, ByteArray> {
        require(bytes.size <= 15_000_000) { "Fotografía demasiado grande." }; val b = BitmapFactory.Options().apply{inJustDecodeBounds=true}; BitmapFactory.decodeByteArray(bytes,0,bytes.size,b); require(b.outWidth>0&&b.outHeight>0&&b.outWidth<=30_000&&b.outHeight<=30_000)
        // Doubles the sample size until the longer side fits 1600 px: 4000x3000 gives 2000, then
        // 1000, so muestra is 4 and the decode is about 1000x750.
        var muestra = 1; while (maxOf(b.outWidth,b.outHeight)/muestra>1600) muestra *= 2
        val full = BitmapFactory.decodeByteArray(bytes,0,bytes.size, BitmapFactory.Options().apply{inSampleSize=muestra}) ?: error("Imagen no válida.")
        // Starts at JPEG quality 80 and steps down by 10 while the result is over the meta byte
        // limit, trying 80 to 30 at most before failing.
        var q = 80; var out = full.comprimirJpg(q); val max = meta.getJSONObject("opciones").optInt("max_foto_bytes",650_000)
        while (out.size > max && q > 30) { q -= 10; out = full.comprimirJpg(q) }; require(out.size <= max){"Reduce el tamaño de la imagen."}
        // Thumbnail scaled so its longer side is at most 280 px: 1000x750 gives ratio 0.28 and
        // 280x210. Smaller images keep their size.
        val ratio = minOf(1.0, 280.0 / maxOf(full.width, full.height)); val mini = Bitmap.createScaledBitmap(full,(full.width*ratio).toInt().coerceAtLeast(1),(full.height*ratio).toInt().coerceAtLeast(1),true)
        return out to mini.comprimirJpg(65)
    }
    private fun Bitmap.comprimirJpg(q: Int) = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG,q,it) }.toByteArray()
    /**
     * Each shot gets a unique file in a cache subfolder. The FileProvider authority is packageName
     * plus ".publicidad", and it must match a provider declared for that authority.
     */
    private fun fotoCamara() { val dir = File(cacheDir, "publicidad_camara").apply { mkdirs() }; camara = File(dir, "foto-${UUID.randomUUID()}.jpg"); captura.launch(FileProvider.getUriForFile(this, "$packageName.publicidad", camara!!)) }
    /**
     * Uses the newest last-known fix among enabled providers and does not request a fresh one. A
     * SecurityException from one provider just skips it.
     */
    private fun tomarGps() { if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { permisoGps.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)); return }
        try { val m = getSystemService(LocationManager::class.java)!!; val loc = m.getProviders(true).mapNotNull { try { m.getLastKnownLocation(it) } catch (e: SecurityException) { null } }.maxByOrNull { it.time } ?: throw IllegalStateException("No se encontró GPS. Activa la ubicación o captura las coordenadas manualmente."); campos["latitud"]?.setText(loc.latitude.toString()); campos["longitud"]?.setText(loc.longitude.toString()) }
        catch (e: Exception) { aviso(e.message ?: "No se pudo obtener la ubicación.") } }
    /**
     * Only https links are opened; other schemes are ignored without a message, and a failure to
     * start an activity shows an alert.
     */
    private fun abrir(u: String) { val uri = Uri.parse(u); if (uri.scheme == "https") runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure { aviso("No se pudo abrir el enlace.") } }
    /**
     * Example: 123456 cents in MXN gives "$1,234.56 MXN", with separators from the device locale.
     * Zero or a missing price shows the quote request text.
     */
    private fun precio(a: JSONObject) = if (a.optLong("precio_centavos") > 0) "$" + String.format("%,.2f", a.optLong("precio_centavos") / 100.0) + " " + a.optString("moneda", "MXN") else "Solicitar cotización"
    /**
     * A random UUID without dashes: 32 hex characters.
     */
    private fun nuevoId() = UUID.randomUUID().toString().replace("-", "")

    /**
     * Reloads meta and lists only plans with a positive price. Each plan's request reference is
     * made when the screen is built, so repeated taps on the same plan here send the same
     * reference.
     */
    private fun planes(id: String) = trabajo("Consultando planes…", { api.get() }) { r ->
        meta = r; pantalla = "planes"; base("Planes de publicidad"); body.addView(texto("Los precios y vigencias los establece Plazuela. El pago sólo se confirma en el servidor.", 16f))
        r.getJSONArray("planes").filasMercado().filter { it.optLong("precio_centavos") > 0 }.forEach { p ->
            val ref = nuevoId()
            body.addView(boton(p.txt("nombre") + " · " + String.format("$%,.2f MXN",p.optLong("precio_centavos")/100.0) + " · " + p.txt("dias") + " días", 0xff9b6b20.toInt()) {
                trabajo("Preparando pago…", { api.call("contratar","id" to id,"plan" to p.optLong("id"),"solicitud" to ref) }) { c ->
                    abrir(c.txt("url"))
                    // Each successful contract tap appends a button that checks that payment's
                    // state.
                    body.addView(boton("Actualizar pago") { trabajo("Consultando pago…",{api.call("actualizar_pago","id" to c.txt("pago"))}) { x -> aviso("Estado: " + x.getJSONObject("pago").txt("estado")) } })
                }
            })
        }
        // Shown when no priced plan exists.
        if (r.getJSONArray("planes").filasMercado().none { it.optLong("precio_centavos") > 0 }) body.addView(texto("Las tarifas se establecerán próximamente desde la administración."))
    }

    /**
     * Remembers the supplier and line, then fetches lines and products one after the other in a
     * single job. Changing the line spinner reloads this screen.
     */
    private fun productos(id: String, linea: Int, gestionar: Boolean) {
        proveedor = id; selectorLinea = linea
        trabajo("Consultando catálogo…", { Pair(api.call("mayoreo.lineas"), api.call("mayoreo.productos","proveedor" to id,"linea" to linea,"gestionar" to gestionar)) }) { (l, r) ->
            pantalla = "productos"; base(if (gestionar) "Administrar productos" else "Catálogo mayorista")
            opcion("Línea de productos", listOf("0" to "Todas las líneas") + l.getJSONArray("lineas").filasMercado().map { it.txt("id") to it.txt("nombre") }, linea.toString()) { productos(id, it.toInt(), gestionar) }
            // The manage mode offers product editing; the buyer mode offers the cart and quote.
            if (gestionar) body.addView(boton("＋ Producto", 0xff79599a.toInt()) { editarProducto(id, null, l.getJSONArray("lineas")) })
            else body.addView(boton("Carrito: ${carrito.size} productos · cotizar", 0xff167837.toInt()) { cotizar(id) })
            r.getJSONArray("productos").filasMercado().forEach { p ->
                body.addView(texto(p.txt("nombre"), 21f, bold = true)); body.addView(texto(p.txt("codigo") + " · " + p.txt("unidad") + " · " + String.format("$%,.2f MXN",p.optLong("precio_centavos")/100.0), 17f, bold = true))
                // Quantities travel in thousandths: minimo_miles 2500 is shown as 2.5.
                body.addView(texto(p.txt("descripcion"), 14f)); val min = p.optLong("minimo_miles")/1000.0
                body.addView(texto("Mínimo: $min · " + p.getJSONArray("escalas").filasMercado().joinToString(" · ") { e -> "Desde " + (e.optLong("desde_miles")/1000.0) + ": " + String.format("$%,.2f", e.optLong("precio_centavos")/100.0) }, 14f))
                if (gestionar) body.addView(boton("Editar producto", 0xff79599a.toInt()) { editarProducto(id, p, l.getJSONArray("lineas")) })
                else { val q = EditText(this).apply { hint = "Cantidad"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText((p.optLong("minimo_miles")/1000.0).toString()) }; body.addView(q)
                    // The quantity is stored in thousandths, so "2.5" gives 2500. It is added to
                    // any amount already in the cart, and the order id is renewed because the cart
                    // changed. Empty text or commas make BigDecimal throw, and an alert is shown.
                    body.addView(boton("Agregar al pedido") { try { val m = BigDecimal(q.text.toString()).multiply(BigDecimal(1000)).setScale(0,RoundingMode.HALF_UP).longValueExact(); require(m > 0); carrito[p.txt("id")] = (carrito[p.txt("id")] ?: 0L) + m; pedidoId = nuevoId(); estado.text = "${carrito.size} productos en el carrito." } catch (e: Exception) { aviso("Captura una cantidad válida.") } }) }
            }
        }
    }
    /**
     * Builds the order lines array from the cart.
     */
    private fun items(): JSONArray = JSONArray().also { a -> carrito.forEach { a.put(JSONObject().put("id", it.key).put("cantidad_miles", it.value)) } }
    /**
     * Asks the supplier for a quote on the whole cart, then shows its lines and total.
     */
    private fun cotizar(id: String) { if (carrito.isEmpty()) { aviso("Agrega productos al pedido."); return }
        trabajo("Cotizando con el proveedor…", { api.call("mayoreo.cotizar","proveedor" to id,"partidas" to items()) }) { q ->
            pantalla = "carrito"; base("Confirmar pedido"); q.getJSONObject("cotizacion").getJSONArray("partidas").filasMercado().forEach { p -> body.addView(texto(p.txt("nombre") + " · " + (p.optLong("cantidad_miles")/1000.0) + " " + p.txt("unidad") + " · " + String.format("$%,.2f", p.optLong("importe_centavos")/100.0), 17f))
                // Removing a line renews the order id and re-quotes, or returns to the product
                // list when the cart becomes empty.
                body.addView(boton("Quitar del pedido", 0xff79599a.toInt()) { carrito.remove(p.txt("id")); pedidoId = nuevoId(); if (carrito.isEmpty()) productos(id, selectorLinea, false) else cotizar(id) }) }
            body.addView(texto(String.format("TOTAL $%,.2f MXN", q.getJSONObject("cotizacion").optLong("total_centavos")/100.0), 24f, bold = true))
            // The order form reuses campos, so it is cleared first.
            campos.clear(); campo("comprador","Tu nombre o tienda"); campo("telpedido","Teléfono para atender tu pedido"); campo("entrega","Dirección de entrega"); campo("observaciones","Observaciones")
            body.addView(texto("El pedido llegará al proveedor. No es un pago ni una venta ya cobrada.", 14f))
            body.addView(boton("Confirmar pedido", 0xff167837.toInt()) { val nombre = campos["comprador"]!!.text.toString(); val telefono = campos["telpedido"]!!.text.toString(); val direccion = campos["entrega"]!!.text.toString(); val observaciones = campos["observaciones"]!!.text.toString()
                // Sends the quote's vence and firma with the same cart lines. On success the cart
                // is cleared, a new id is made and the user's orders are shown.
                trabajo("Enviando pedido…", { api.call("mayoreo.pedir","id" to pedidoId,"proveedor" to id,"partidas" to items(),"vence" to q.getLong("vence"),"firma" to q.txt("firma"),"nombre" to nombre,"telefono" to telefono,"direccion" to direccion,"observaciones" to observaciones) }) { r -> carrito.clear(); pedidoId = nuevoId(); pedidos(""); aviso("Pedido recibido por el proveedor: " + r.getJSONObject("pedido").txt("id")) } })
        }
    }
    /**
     * A blank proveedor lists the user's own orders; a supplier ad id lists the orders received
     * for it.
     */
    private fun pedidos(proveedor: String) = trabajo("Consultando pedidos…", { api.call("mayoreo.pedidos","proveedor" to proveedor) }) { r ->
        pantalla = "pedidos"; base(if (proveedor.isBlank()) "Mis pedidos" else "Pedidos recibidos")
        r.getJSONArray("pedidos").filasMercado().forEach { p -> body.addView(boton(p.txt("creado") + " · " + p.txt("estado") + " · " + String.format("$%,.2f",p.optLong("total_centavos")/100.0)) { trabajo("Abriendo pedido…",{api.call("mayoreo.detalle_pedido","id" to p.txt("id"))}) { d ->
            pantalla = "pedido"; base("Detalle del pedido"); val c = d.getJSONObject("pedido"); body.addView(texto(c.txt("nombre") + "\n" + c.txt("telefono") + "\n" + c.txt("direccion") + "\n" + c.txt("observaciones"), 17f))
            d.getJSONArray("partidas").filasMercado().forEach { body.addView(texto(it.txt("nombre") + " · " + (it.optLong("cantidad_miles")/1000.0) + " · " + String.format("$%,.2f", it.optLong("importe_centavos")/100.0))) }
            // Status buttons appear only in the received-orders view, and each one sends its state
            // directly.
            if (proveedor.isNotBlank()) listOf("CONFIRMADO","PREPARANDO","ENVIADO","ENTREGADO","CANCELADO").forEach { s -> body.addView(boton(s) { trabajo("Actualizando…",{api.call("mayoreo.estado_pedido","id" to p.txt("id"),"estado" to s)}) { aviso("Estado actualizado: $s") } }) }
        } }) }
    }

    /**
     * Product form; a null p starts a new product.
     */
    private fun editarProducto(proveedor: String, p: JSONObject?, lineas: JSONArray) {
        pantalla = "producto"; base("Producto mayorista"); campos.clear()
        // Default line: the product's line, else the first line listed, else 0.
        var linea = p?.optLong("linea") ?: lineas.optJSONObject(0)?.optLong("id") ?: 0L
        opcion("Línea", lineas.filasMercado().map { it.txt("id") to it.txt("nombre") }, linea.toString()) { linea = it.toLong() }
        listOf("codigo" to "Código","nombre" to "Nombre","descripcion" to "Descripción","unidad" to "Unidad").forEach { (k, h) -> campo(k, h, p?.txt(k) ?: if (k == "unidad") "PZA" else "") }
        campo("pprecio", "Precio MXN", ((p?.optLong("precio_centavos") ?: 0L) / 100.0).toString(), true)
        campo("pminimo", "Cantidad mínima", ((p?.optLong("minimo_miles") ?: 1000L) / 1000.0).toString(), true)
        // Three optional price breaks, each a "from quantity" field paired with a price field,
        // prefilled from the product's escalas.
        repeat(3) { i -> val e = p?.optJSONArray("escalas")?.optJSONObject(i); campo("desde$i", "Escala ${i + 1}: desde cantidad (opcional)", e?.let { (it.optLong("desde_miles") / 1000.0).toString() } ?: "", true); campo("escala$i", "Precio de esa escala MXN", e?.let { (it.optLong("precio_centavos") / 100.0).toString() } ?: "", true) }
        // For a new product p is null, and null != 0 is true, so it starts checked.
        val activo = CheckBox(this).apply { text = "Producto activo"; isChecked = p?.optInt("activo", 1) != 0 }; body.addView(activo)
        // No rounding is applied before longValueExact, so the price accepts at most two decimals
        // and the minimum at most three; "10.505" throws and shows an alert.
        body.addView(boton("Guardar producto", 0xff167837.toInt()) { try { val r = JSONObject().put("accion","mayoreo.guardar_producto").put("id",p?.txt("id")?:nuevoId()).put("version",p?.optInt("version")?:0).put("proveedor",proveedor).put("linea",linea).put("activo",if(activo.isChecked)1 else 0).put("precio_centavos",decimal("pprecio").multiply(BigDecimal(100)).longValueExact()).put("minimo_miles",decimal("pminimo").multiply(BigDecimal(1000)).longValueExact())
            // A break row is sent only when its "from" field is filled; a blank price in that row
            // becomes 0.
            listOf("codigo","nombre","descripcion","unidad").forEach { r.put(it, campos[it]!!.text.toString()) }; val e=JSONArray(); repeat(3){i->val d=campos["desde$i"]!!.text.toString();if(d.isNotBlank())e.put(JSONObject().put("desde_miles",decimal("desde$i").multiply(BigDecimal(1000)).longValueExact()).put("precio_centavos",decimal("escala$i").multiply(BigDecimal(100)).longValueExact()))}; r.put("escalas",e)
            // After saving, returns to management at the remembered line.
            trabajo("Guardando…",{api.post(r)}) { productos(proveedor,selectorLinea,true) } } catch(ex:Exception){aviso(ex.message?:"Revisa las cantidades.")} })
    }

    /**
     * Each catalog button passes its list action, array name, save action and editable keys to the
     * generic editor.
     */
    private fun adminMenu() { pantalla="admin"; base("Administración de publicidad")
        body.addView(boton("Opciones y cobro por publicar") { adminAjustes() })
        body.addView(boton("Zonas") { adminCatalogo("admin.zonas","zonas","admin.guardar_zona",listOf("nombre","pais","estado","ciudad","activo")) })
        body.addView(boton("Planes, precios y vigencias") { adminCatalogo("admin.planes","planes","admin.guardar_plan",listOf("nombre","precio_centavos","dias","destacado","activo")) })
        body.addView(boton("Líneas de productos de mayoristas") { adminCatalogo("admin.lineas","lineas","admin.guardar_linea",listOf("nombre","activo")) })
        body.addView(texto("La configuración se guarda en el servidor. Las tarifas de publicación se confirman con Mercado Pago, sin afectar los cobros de Cotos.",16f)) }
    /**
     * Boolean options become checkboxes and the others become fields. The loaded version is sent
     * back with the save.
     */
    private fun adminAjustes() = trabajo("Consultando configuración…",{api.call("admin.ajustes").getJSONObject("opciones")}) { o ->
        pantalla="admin"; base("Opciones del servidor"); campos.clear(); val checks=mutableMapOf<String,CheckBox>()
        listOf("publicar_inmediato" to "Publicar inmediatamente","publicacion_requiere_pago" to "Cobrar las publicaciones (requiere un plan activo)","permitir_miembros" to "Permitir anuncios de miembros","tecnicos_por_usuarios" to "Permitir técnicos publicados por usuarios","gps_obligatorio" to "GPS obligatorio para inmuebles").forEach { (k,h)->checks[k]=CheckBox(this).apply{text=h;isChecked=o.optBoolean(k)}; body.addView(checks[k]) }
        listOf("nombre_empresa" to "Nombre de la empresa","titulo_empresa" to "Título de servicios de la empresa","max_fotos" to "Máximo de fotografías (1 a 10)","max_foto_bytes" to "Tamaño máximo por foto en bytes").forEach { (k,h)->campo(k,h,o.txt(k),k.startsWith("max_")) }
        // Fields starting with "max_" are parsed with toInt, so a blank or decimal value throws
        // and shows an alert.
        body.addView(boton("Guardar opciones",0xff167837.toInt()){try{val p=JSONObject().put("accion","admin.guardar_ajustes").put("version",o.optInt("version"));checks.forEach{p.put(it.key,it.value.isChecked)};campos.forEach{(k,v)->p.put(k,if(k.startsWith("max_"))v.text.toString().toInt()else v.text.toString())};trabajo("Guardando…",{api.post(p)}){adminMenu()}}catch(e:Exception){aviso(e.message?:"Revisa los datos.")}})
    }
    /**
     * Generic admin list for zones, plans or product lines; each row opens adminEditar with the
     * keys given.
     */
    private fun adminCatalogo(accion:String,array:String,guardar:String,keys:List<String>)=trabajo("Consultando…",{api.call(accion).getJSONArray(array)}) { rows->
        pantalla="admin"; base(when(array){"zonas"->"Zonas";"planes"->"Tarifas de publicidad";else->"Líneas de mayoristas"}); body.addView(boton("＋ Nuevo",0xff79599a.toInt() ){adminEditar(null,guardar,keys)})
        rows.filasMercado().forEach{r->body.addView(boton(r.txt("nombre")+if(array=="planes")String.format(" · $%,.2f MXN",r.optLong("precio_centavos")/100.0) else ""){adminEditar(r,guardar,keys)})}
    }
    /**
     * Builds one field per key. Existing rows show their values, with the price in currency units;
     * new rows get defaults such as activo 1, dias 30 and pais México.
     */
    private fun adminEditar(r:JSONObject?,guardar:String,keys:List<String>){pantalla="admin";base("Editar catálogo");campos.clear();keys.forEach{k->val h=when(k){"precio_centavos"->"Precio MXN";"activo"->"Activo (1 = sí; 0 = no)";"destacado"->"Destacado (1 = sí; 0 = no)";else->k};val value=when(k){"precio_centavos"->((r?.optLong(k)?:0L)/100.0).toString();else->r?.txt(k).takeUnless{it==null}?:when(k){"activo"->"1";"pais"->"México";"destacado"->"1";"dias"->"30";else->""}};campo(k,h,value,k in listOf("precio_centavos","activo","destacado","dias"))}
        // New rows send id 0. The price is multiplied by 100 exactly, and activo, dias and
        // destacado must be whole numbers. The job then reloads meta so later screens see the
        // changes.
        body.addView(boton("Guardar",0xff167837.toInt()){try{val p=JSONObject().put("accion",guardar).put("id",r?.optLong("id")?:0L);keys.forEach{k->p.put(k,when(k){"precio_centavos"->decimal(k).multiply(BigDecimal(100)).longValueExact();"activo","dias","destacado"->decimal(k).intValueExact();else->campos[k]!!.text.toString()})};trabajo("Guardando…",{api.post(p); api.get()}){meta=it;adminMenu()}}catch(e:Exception){aviso(e.message?:"Revisa los datos.")}})}

    /**
     * Lists the ad snapshots stored by the detail screen's cart button.
     */
    private fun carritoInteres() { pantalla="carrito_interes"; base("Mi carrito de interés")
        val p = getSharedPreferences("carrito_interes", Context.MODE_PRIVATE)
        body.addView(texto("Contacta a cada anunciante. No se realizan cargos automáticos."))
        // The cast runs inside runCatching, so a non-string or unparsable entry is skipped.
        p.all.forEach { (id, json) -> val a = runCatching { JSONObject(json as String) }.getOrNull() ?: return@forEach
            body.addView(texto(a.txt("titulo"), 21f, bold = true)); body.addView(texto(precio(a)))
            // Contact fetches the current detail instead of using the stored snapshot.
            body.addView(boton("Contactar") { trabajo("Consultando anuncio…",{api.call("detalle","id" to id).getJSONObject("anuncio")}) { contacto(it) } })
            body.addView(boton("Quitar del carrito", 0xffa03c3c.toInt()) { p.edit().remove(id).apply(); carritoInteres() })
        }
        if(p.all.isEmpty()) body.addView(texto("Tu carrito está vacío.")) }
    /**
     * Builds the contact dialog; the WhatsApp target uses the whatsapp field, or else the public
     * phone, with digits only.
     */
    private fun contacto(a: JSONObject) { val ctx=this; val v=LinearLayout(ctx).apply{orientation=LinearLayout.VERTICAL;setPadding(20,15,20,15)}; val nombre=EditText(ctx).apply{hint="Tu nombre"}; val tel=EditText(ctx).apply{hint="Tu teléfono (opcional)";inputType=InputType.TYPE_CLASS_PHONE}; v.addView(texto("Tu teléfono sólo se incluye si lo capturas y envías el mensaje.")); v.addView(nombre); v.addView(tel); val destino=a.txt("whatsapp").ifBlank{a.txt("telefono")}.filter{it.isDigit()}
        // Llamar only opens the dialer, and only for 8 or more digits.
        val d=AlertDialog.Builder(ctx).setTitle("Contactar anunciante").setView(v).setNegativeButton("Cancelar",null).setNeutralButton("Llamar") { _,_ -> val t=a.txt("telefono").filter{it.isDigit()}; if(t.length>=8)startActivity(Intent(Intent.ACTION_DIAL,Uri.parse("tel:$t"))) else aviso("No tiene teléfono público válido.") }.setPositiveButton("Abrir WhatsApp",null).create()
        // The positive button's listener is set in onShow so that validation can keep the dialog
        // open. The message includes the name, the phone only if entered, and the ad id.
        d.setOnShowListener { d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if(nombre.text.trim().length<2){nombre.error="Escribe tu nombre"}else if(destino.length<8){aviso("No tiene un WhatsApp público válido.")}else{val msg="Hola, me interesa ${a.txt("titulo")}. Soy ${nombre.text.trim()}." + (if(tel.text.trim().isNotEmpty()) " Mi teléfono: ${tel.text.trim()}." else "") + " Referencia: ${a.txt("id")}"; abrir("https://wa.me/$destino?text=${Uri.encode(msg)}"); d.dismiss() }}}
        d.show() }

    /**
     * The photo viewer's "‹ Anterior" and "Siguiente ›" buttons as FotoAnteriorGaleria and
     * FotoSiguienteGaleria call them; the Ref holders are the viewer's shared index, request and zoom.
     */
    companion object {
        fun fotoAnterior(current: Ref.IntRef, ids: List<String>, request: Ref.IntRef, title: TextView, image: ImageView, zoom: Ref.FloatRef, activity: CatalogoActivity, dialog: Dialog, view: View?) = moverFoto(-1, current, ids, request, title, image, zoom, activity, dialog)
        fun fotoSiguiente(current: Ref.IntRef, ids: List<String>, request: Ref.IntRef, title: TextView, image: ImageView, zoom: Ref.FloatRef, activity: CatalogoActivity, dialog: Dialog, view: View?) = moverFoto(1, current, ids, request, title, image, zoom, activity, dialog)
        /**
         * Wraps the index as mover does and increments request, so a load started for an earlier
         * photo fails cargarFoto's ticket check. The load runs in the activity's lifecycleScope.
         */
        private fun moverFoto(d: Int, current: Ref.IntRef, ids: List<String>, request: Ref.IntRef, title: TextView, image: ImageView, zoom: Ref.FloatRef, activity: CatalogoActivity, dialog: Dialog) {
            current.element = (current.element + d + ids.size) % ids.size; request.element++; title.text = "Fotografías · ${current.element + 1} / ${ids.size}"
            image.setImageDrawable(null); image.scaleX = 1f; image.scaleY = 1f; zoom.element = 1f
            activity.lifecycleScope.launch { cargarFoto(activity, ids, current, dialog, request.element, request, image, title) }
        }
        /**
         * Reads the id at fetch time and loads the full image on IO. After the wait, a closed
         * dialog or a changed ticket discards the result; otherwise the image is set or the title
         * shows the error.
         */
        internal suspend fun cargarFoto(activity: CatalogoActivity,
                                        ids: List<String>,
                                        current: Ref.IntRef,
                                        dialog: Dialog,
                                        ticket: Int,
                                        request: Ref.IntRef,
                                        image: ImageView,
                                        title: TextView) {
            // imagen completa de ids[current]
            val r = runCatching {
                withContext(Dispatchers.IO) { activity.api.imagen(ids[current.element], false) } }
            // si ya se cambio de foto o se cerro el dialog, ignorar
            if (!(dialog.isShowing && ticket == request.element)) return
            r.onSuccess { datos -> image.setImageBitmap(BitmapFactory.decodeByteArray(datos, 0, datos.size)) }
            r.onFailure { title.text = "No se pudo cargar la foto. Cambia de foto para reintentar." }
        }
        /**
         * Suspending wrapper over api.imagen; mini selects the thumbnail.
         */
        internal suspend fun descargarImagen(activity: CatalogoActivity, id: String, mini: Boolean): ByteArray {
            return activity.api.imagen(id, mini)
        }
        /**
         * Calls f directly in the caller's context, with no dispatcher switch.
         */
        internal suspend fun <T> ejecutarTrabajo(f: () -> T): T = f()
    }
}
