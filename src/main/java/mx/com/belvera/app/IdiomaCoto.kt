/*
 * Translates the app's on-screen text, WebView pages and HTML documents from Spanish into the
 * language the user picked, and stores that choice in SharedPreferences as "ui" (interface) and
 * "contenido" (content). instalar hooks every activity resume, and aplicarNativo then walks the
 * view tree and rewrites TextView text and EditText hints. Each text is resolved first by local,
 * which uses the bundled English dictionary, a few fixed patterns and a disk cache. Texts that
 * miss go in one batch to traducir on a single worker thread, and the results are posted back to
 * the main-thread handler. traducir masks protected names, URLs and figures, sends chunks of 40
 * texts to a remote service and caches the replies. configurar writes new settings and re-applies
 * them to every tracked activity and WebView.
 */
package mx.com.belvera.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object IdiomaCoto {
    /**
     * Set by the first instalar call, so later calls return at once and the lifecycle callbacks
     * are registered only once.
     */
    private var installed = false
    /**
     * Texts that local and traducir return unchanged, and that traducir masks inside longer texts.
     * The set is synchronized because callers add to it while the worker thread reads it.
     */
    private val protegidos: MutableSet<String> = Collections.synchronizedSet(mutableSetOf("NorneLia", "BelveRa"))

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("cotos_idiomas", Context.MODE_PRIVATE)

    fun proteger(texto: String) {
        if (texto.isNotBlank()) protegidos.add(texto)
    }

    fun instalar(app: Application) {
        if (installed) return
        installed = true
        // Applies only while the user has never saved a choice. contenido falls back to ui when
        // unset, so this fires only when "contenido" was stored as ES, for example by preferencia,
        // while the interface is EN-US.
        if (!prefs(app).contains("idioma_documento_explicit") && ui(app) == "EN-US" && contenido(app) == "ES") {
            prefs(app).edit().putString("contenido", "EN-US").apply()
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, saved: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            // On the first resume, a global-layout listener is added that cancels and reposts the
            // same Runnable 250 ms later. A burst of layout passes therefore leads to a single
            // re-scan. The Runnable is kept in actividades so that onActivityDestroyed can cancel
            // it and configurar can find the activity.
            override fun onActivityResumed(activity: Activity) {
                val view = activity.findViewById<View>(android.R.id.content) ?: return
                if (!actividades.containsKey(activity)) {
                    val tarea = Runnable { aplicarNativo(activity) }
                    actividades[activity] = tarea
                    view.viewTreeObserver.addOnGlobalLayoutListener {
                        handler.removeCallbacks(tarea)
                        handler.postDelayed(tarea, 250)
                    }
                }
                // Runs on every resume, not only the first, so text set while the activity was in
                // the background is handled too.
                aplicarNativo(activity)
            }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                actividades.remove(activity)?.let(handler::removeCallbacks)
            }
        })
    }

    /**
     * Returns a translation without using the network, or null when the text must be fetched. For
     * EN-US, the dictionary is tried on the exact text, then on the trimmed text, then on the part
     * from the first letter. The trimmed and from-first-letter matches keep the surrounding
     * characters through replace, so "• Pagos" keeps its bullet. Example: "3 servicios · Página 2"
     * becomes "3 services · Page 2".
     */
    private fun local(context: Context, t: String, lang: String): String? {
        if (lang == "ES" || t.none(Char::isLetter)) return t
        if (protegidos.contains(t)) return t
        val contexto = context.applicationContext
        // Loaded once per application context. A missing or malformed asset is cached as an empty
        // object, so it is not read again.
        val dic = diccionarios.getOrPut(contexto) {
            runCatching { JSONObject(context.assets.open("idioma_ui_en.json").bufferedReader().use { it.readText() }) }
                .getOrDefault(JSONObject())
        }
        if (lang == "EN-US") {
            if (dic.has(t)) return dic.getString(t)
            val limpio = t.trim()
            if (dic.has(limpio)) return t.replace(limpio, dic.getString(limpio))
            val inicio = limpio.indexOfFirst { it.isLetter() }
            if (inicio > 0) {
                val resto = limpio.substring(inicio)
                if (dic.has(resto)) return t.replace(resto, dic.getString(resto))
            }
            if (t.startsWith("Hola, ")) return "Hello, " + t.removePrefix("Hola, ")
            if (t.startsWith("Desde ")) return "From " + t.removePrefix("Desde ")
            Regex("^(\\d+) servicios · Página (\\d+)$").matchEntire(t)?.let {
                return "${it.groupValues[1]} services · Page ${it.groupValues[2]}"
            }
        }
        // Cache files are written by traducir and named by clave, so other languages are served
        // here only after a successful fetch. A read error gives null, and the text then goes to
        // the pending batch.
        val indice = File(File(context.filesDir, "traducciones_cotos"), "${clave(t, lang)}.txt")
        return if (indice.exists()) runCatching { indice.readText() }.getOrNull() else null
    }

    /**
     * actual is the text shown when the view was scanned. pintar compares it with the text shown
     * when the result arrives.
     */
    private data class TextoVista(val vista: TextView, val fuente: String, val hint: Boolean, val actual: String)
    /**
     * Maps each view to the pair (source text, last text painted). Weak keys let views be
     * collected. When a view still shows the painted text, recorrer translates again from the
     * stored source, so a language switch starts from the Spanish and not from the previous
     * translation.
     */
    private val originales = WeakHashMap<TextView, Pair<String, String>>()
    private val hints = WeakHashMap<EditText, Pair<String, String>>()
    private fun pintar(e: TextoVista, texto: String) {
        val vista = e.vista
        /**
         * A view that was detached, or whose text changed since the scan, is left alone, so newer
         * text set by the app is never overwritten by a late result.
         */
        if (!vista.isAttachedToWindow) return
        val actual = if (e.hint) (vista as EditText).hint?.toString().orEmpty() else vista.text.toString()
        if (actual != e.actual) return
        if (e.hint) {
            val campo = vista as EditText
            // The pair is recorded even when the text is already correct, so the next scan still
            // recognises the view's source.
            hints[campo] = e.fuente to texto
            if (actual != texto) campo.hint = texto
        } else {
            originales[vista] = e.fuente to texto
            if (actual != texto) vista.text = texto
        }
    }
    /**
     * enCurso allows one network batch per activity at a time. reintento holds the
     * elapsed-realtime moment before which no new batch starts after a failure.
     */
    private val enCurso = WeakHashMap<Activity, Boolean>()
    private val reintento = WeakHashMap<Activity, Long>()
    internal fun aplicarNativo(activity: Activity) {
        if (activity.isDestroyed) return
        val objetivo = objetivo(activity)
        val pendientes = ArrayList<TextoVista>()
        val raiz = activity.findViewById<View>(android.R.id.content) ?: return
        fun recorrer(view: View) {
            // WebView content is handled by aplicarWeb. A view tagged "cotos_idioma_listo" is
            // skipped together with all its children.
            if (view is WebView || view.tag == "cotos_idioma_listo") return
            if (view is TextView) {
                val actual = if (view is EditText) view.hint?.toString().orEmpty() else view.text.toString()
                val guardado = if (view is EditText) hints[view] else originales[view]
                val fuente = guardado?.takeIf { it.second == actual }?.first ?: actual
                if (fuente.any(Char::isLetter)) {
                    val e = TextoVista(view, fuente, view is EditText, actual)
                    // A local hit is painted at once, and a miss waits for the background batch.
                    local(activity, fuente, objetivo)?.let { pintar(e, it) } ?: pendientes.add(e)
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) recorrer(view.getChildAt(i))
        }
        recorrer(raiz)
        if (pendientes.isEmpty() || enCurso[activity] == true) return
        // After a failure, scans within the next 30 s still paint local hits but send nothing to
        // the network.
        if (SystemClock.elapsedRealtime() < (reintento[activity] ?: 0L)) return
        enCurso[activity] = true
        worker.execute {
            val result = runCatching { traducir(activity, pendientes.map { it.fuente }, objetivo) }
            handler.post {
                enCurso.remove(activity)
                // enCurso is cleared before these checks so the next scan can start a batch. The
                // result is dropped if the user changed the target language in the meantime.
                if (activity.isDestroyed || objetivo(activity) != objetivo) return@post
                result.onSuccess { textos ->
                    pendientes.forEachIndexed { i, e -> pintar(e, textos[i]) }
                    reintento.remove(activity)
                }
                if (result.isFailure) {
                    reintento[activity] = SystemClock.elapsedRealtime() + 30000
                    Toast.makeText(
                        activity,
                        if (ui(activity) == "ES") "Se aplicó el idioma disponible. No se pudieron traducir algunos textos; revisa tu conexión." else "The available language was applied. Some text could not be translated; check your connection.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * The content list comes from idiomas_documentos.json, whose objects each carry "language" and
     * "name". If the current content code is not in the list, the first entry is preselected.
     */
    fun configurar(activity: Activity) {
        val actualUI = ui(activity)
        val actualDoc = contenido(activity)
        val forma = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        val selector = SelectorTarjetas(activity)
        selector.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("Español", "English"))
        selector.setSelection(if (ui(activity) == "ES") 0 else 1)
        forma.addView(TextView(activity).apply { text = "Interfaz / Interface" })
        forma.addView(selector)

        val json = activity.assets.open("idiomas_documentos.json").bufferedReader().use { it.readText() }
        val jsonArray = JSONArray(json)
        val codigos = (0 until jsonArray.length()).map { jsonArray.getJSONObject(it).getString("language") }
        val contenidoItems = (0 until jsonArray.length()).map {
            val idioma = jsonArray.getJSONObject(it)
            "${idioma.getString("name")} · ${codigos[it]}"
        }
        val selectorDoc = SelectorTarjetas(activity)
        selectorDoc.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, contenidoItems)
        selectorDoc.setSelection(codigos.indexOf(contenido(activity)).coerceAtLeast(0))
        forma.addView(TextView(activity).apply { text = "Anuncios, documentos y estados de cuenta / Content language" })
        forma.addView(selectorDoc)

        DialogoTarjetas(activity).setTitle("🌐 Idioma / Language").setView(forma)
            .setNegativeButton("Cancelar / Cancel", null)
            .setPositiveButton("Guardar / Save") { _, _ ->
                val nuevaUI = if (selector.selectedItemPosition == 0) "ES" else "EN-US"
                val nuevoDoc = codigos[selectorDoc.selectedItemPosition]
                // Si solo cambia el contenido a español o inglés, la interfaz lo sigue; si solo
                // cambia la interfaz y el contenido coincidía con ella, el contenido la sigue.
                val uiFinal = when {
                    // Example with UI and content both ES. If only the content changes to "EN-GB",
                    // uiFinal becomes "EN-US" and docFinal stays "EN-GB". If only the interface
                    // changes to English, both become "EN-US".
                    nuevaUI != actualUI || nuevoDoc == actualDoc -> nuevaUI
                    nuevoDoc == "ES" || nuevoDoc.startsWith("EN") -> nuevoDoc.takeIf { it == "ES" } ?: "EN-US"
                    else -> nuevaUI
                }
                val docFinal = if (nuevoDoc == actualDoc && actualDoc == actualUI && nuevaUI != actualUI) uiFinal else nuevoDoc
                // Saving sets the explicit flag, so the startup rule in instalar never overrides
                // the user's choice again.
                prefs(activity).edit().putString("ui", uiFinal).putString("contenido", docFinal)
                    .putBoolean("idioma_documento_explicit", true).apply()
                // Each tracked activity has its retry delay cleared and is scanned again at once.
                // Each WebView whose owner activity is still alive gets the scripts and the new
                // settings again.
                actividades.keys.toList().forEach { reintento.remove(it); aplicarNativo(it) }
                webs.toMap().forEach { (web, dueño) -> if (!dueño.isDestroyed) aplicarWeb(dueño, web) }
            }.show()
    }

    /**
     * The holder's name is always protected. The stored preference is read only when no content
     * language is saved yet. An empty or NULL column gives ES, and so does a query that returns no
     * row or more than one row.
     */
    fun preferencia(context: Context, db: CotoSql, titular: Long, nombre: String) {
        proteger(nombre)
        if (prefs(context).contains("contenido")) return
        runCatching {
            val idioma = db.query("SELECT COALESCE(NULLIF(idioma_documentos,''),'ES') AS idioma FROM clientes WHERE id=%s", listOf(titular))
                .singleOrNull()?.get("idioma")?.toString() ?: "ES"
            prefs(context).edit().putString("contenido", idioma).apply()
        }
    }

    /**
     * Hex SHA-256 of "lang|text", 64 characters long, so any text maps to a valid file name with a
     * separate entry per language.
     */
    private fun clave(texto: String, lang: String) =
        MessageDigest.getInstance("SHA-256").digest("$lang|$texto".toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * An unknown code throws, and ES is always accepted. ES returns the input unchanged unless
     * forzar is set. Each text is resolved in this order: no letters, protected, dictionary (EN-US
     * only), cache file. Indices of the remaining texts are collected for the network.
     */
    fun traducir(context: Context, texts: List<String>, lang: String, forzar: Boolean = false): List<String> {
        val json = context.assets.open("idiomas_documentos.json").bufferedReader().use { it.readText() }
        val jsonArray = JSONArray(json)
        if (lang != "ES" && (0 until jsonArray.length()).none { jsonArray.getJSONObject(it).getString("language") == lang }) {
            throw IllegalArgumentException("Idioma no admitido.")
        }
        if (lang == "ES" && !forzar) return texts
        val indice = File(context.filesDir, "traducciones_cotos").apply { mkdirs() }
        val diccionario = if (lang == "EN-US") runCatching { JSONObject(context.assets.open("idioma_ui_en.json").bufferedReader().use { it.readText() }) }.getOrDefault(JSONObject()) else JSONObject()
        // The array is pre-sized so the result keeps the length and order of texts.
        val traducidos = Array(texts.size) { "" }
        val pendientes = ArrayList<Int>()
        texts.forEachIndexed { i, t ->
            val cache = File(indice, "${clave(t, lang)}.txt")
            val temporal = File(File(context.cacheDir, "traducciones_cotos"), cache.name)
            // A copy left in cacheDir is moved into the lasting index when the index has none.
            if (!cache.exists() && temporal.exists()) runCatching { temporal.copyTo(cache, overwrite = false) }
            if (!t.any(Char::isLetter)) traducidos[i] = t
            else when {
                protegidos.contains(t) -> traducidos[i] = t
                diccionario.has(t) -> traducidos[i] = diccionario.getString(t)
                cache.exists() -> traducidos[i] = cache.readText()
            else -> pendientes.add(i)
            }
        }
        // One POST per group of at most 40 texts. A failure in any group throws out of the whole
        // call, but groups already finished stay cached.
        pendientes.chunked(40).forEach { grupo ->
            val marcas = ArrayList<Map<String, String>>()
            val marcados = ArrayList<String>()
            grupo.forEach { index ->
                val t = texts[index]
                val mapa = LinkedHashMap<String, String>()
                var n = 0
                // A synchronized set must be locked while it is copied. Names of two characters or
                // fewer are left out, and longer names come first so the alternation prefers
                // "BelveRa Plus" over "BelveRa".
                val listaProtegidos = synchronized(protegidos) { protegidos.toList() }
                    .filter { it.length > 2 }.sortedByDescending { it.length }
                val protegidosRegex = if (listaProtegidos.isEmpty()) "" else
                    listaProtegidos.joinToString("|", postfix = "|") { Regex.escape(it) }
                // Besides URLs and email-like tokens, any word containing a digit is masked. For
                // example, "Lote A12" is sent as "Lote ECLOCK0X" with the map {"ECLOCK0X": "A12"}.
                // n starts at 0 for each text.
                val patron = protegidosRegex +
                    "https?://\\S+|[\\w.+-]+@[\\w.-]+|[\\p{L}\\d]*\\d[\\p{L}\\d.,:/%+_\\$-]*"
                // Nombres protegidos, URLs, correos y cifras viajan como marcas que se restituyen después.
                val conMarcas = Regex(patron).replace(t) { m ->
                    "ECLOCK${n++}X".also { mapa[it] = m.value }
                }
                marcas.add(mapa)
                marcados.add(conMarcas)
            }
            val conexion = URL(TraduccionCotoConfig.URL).openConnection() as HttpURLConnection
            try {
                conexion.requestMethod = "POST"
                conexion.connectTimeout = 10000
                conexion.readTimeout = 40000
                // Redirects are not followed, so a redirect reply has a code other than 200 and
                // counts as a failure.
                conexion.instanceFollowRedirects = false
                conexion.setRequestProperty("Content-Type", "application/json")
                conexion.setRequestProperty("Cookie", TraduccionCotoAcceso.cookie(context))
                conexion.doOutput = true
                conexion.outputStream.use { it.write(JSONObject().put("text", JSONArray(marcados)).put("target_lang", lang).toString().toByteArray()) }
                if (conexion.responseCode != 200) throw IllegalArgumentException("El servicio de traducción no respondió.")
                val r = conexion.inputStream.bufferedReader().use { it.readText() }
                val salida = JSONObject(r).getJSONArray("translations")
                if (salida.length() != grupo.size) throw IllegalArgumentException("Traducción incompleta.")
                grupo.forEachIndexed { j, index ->
                    var respuesta = salida.getString(j)
                    marcas[j].forEach { (marca, valor) ->
                        val exacto = Regex(Regex.escape(marca))
                        // Each marker must appear exactly once in the reply. A missing or repeated
                        // marker throws, so a reply that lost or copied masked data is never
                        // cached.
                        if (exacto.findAll(respuesta).count() != 1) {
                            throw IllegalArgumentException("No se pudieron preservar los datos de la traducción.")
                        }
                        respuesta = respuesta.replace(marca, valor)
                    }
                    traducidos[index] = respuesta
                    // The cache file is keyed by the original text, which is what local and later
                    // calls look up.
                    File(indice, "${clave(texts[index], lang)}.txt").writeText(respuesta)
                }
            } finally {
                conexion.disconnect()
            }
        }
        return traducidos.toList()
    }

    /**
     * With no saved choice, the interface is Spanish.
     */
    fun ui(context: Context) = prefs(context).getString("ui", "ES") ?: "ES"
    fun interfaz(context: Context, t: String) = local(context, t, ui(context)) ?: t
    /**
     * The content language falls back to the interface language when unset.
     */
    fun contenido(context: Context) = prefs(context).getString("contenido", ui(context)) ?: ui(context)
    private val diccionarios = ConcurrentHashMap<Context, JSONObject>()
    private val worker = java.util.concurrent.Executors.newSingleThreadExecutor()
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    private val actividades = WeakHashMap<Activity, Runnable>()
    private val webs = WeakHashMap<WebView, Activity>()
    private val pantallas = WeakHashMap<Activity, String>()
    fun pantalla(activity: Activity, id: String) { pantallas[activity] = id }
    /**
     * Only the screen registered through pantalla as "avisos-caseta" follows the content language.
     * Every other screen follows the interface language.
     */
    private fun objetivo(activity: Activity) =
        if (pantallas[activity] in listOf("avisos-caseta")) contenido(activity) else ui(activity)
    /**
     * The "CotosIdioma" bridge is added only once per WebView. Its methods run on the WebView's
     * binder thread, so configurar hops to the main handler before opening the dialog.
     */
    fun prepararWeb(activity: Activity, web: WebView) {
        if (webs.containsKey(web)) return
        webs[web] = activity
        web.addJavascriptInterface(object {
            @android.webkit.JavascriptInterface fun configurar() { handler.post { IdiomaCoto.configurar(activity) } }
            @android.webkit.JavascriptInterface
            fun locales(raw: String, target: String) = runCatching {
                if (raw.length > 120000) return@runCatching "[]"
                val jsonArray = JSONArray(raw); require(jsonArray.length() <= 40)
                JSONArray((0 until jsonArray.length()).map { i -> local(activity, jsonArray.getString(i), target) ?: JSONObject.NULL }).toString()
            }.getOrDefault("[]")
            @android.webkit.JavascriptInterface
            fun traducir(id: String, raw: String, target: String) {
                if (raw.length > 120000) return
                worker.execute {
                    val body = runCatching {
                        val jsonArray = JSONArray(raw); require(jsonArray.length() <= 40)
                        val textos = (0 until jsonArray.length()).map { jsonArray.getString(it) }
                        textos.forEach { require(it.length <= 20000) }
                        val traducidos = IdiomaCoto.traducir(activity, textos, target)
                        JSONObject().put("ok", true).put("text", JSONArray(traducidos))
                    }.getOrElse { JSONObject().put("ok", false).put("mensaje", it.message) }
                    handler.post {
                        if (!activity.isDestroyed)
                            web.evaluateJavascript("window.cotosIdiomaRespuesta&&window.cotosIdiomaRespuesta(${JSONObject.quote(id)},$body)", null)
                    }
                }
            }
        }, "CotosIdioma")
    }

    /**
     * The two scripts are injected in order before cotosAplicarIdioma is called. The && guard
     * skips the call when the page does not define that function.
     */
    fun aplicarWeb(activity: Activity, web: WebView) {
        prepararWeb(activity, web)
        web.evaluateJavascript(activity.assets.open("cotos-selecciones.js").bufferedReader().use { it.readText() }, null)
        web.evaluateJavascript(activity.assets.open("cotos-idioma.js").bufferedReader().use { it.readText() }, null)
        web.evaluateJavascript("window.cotosAplicarIdioma&&window.cotosAplicarIdioma(${JSONObject().put("ui", ui(activity)).put("contenido", contenido(activity))})", null)
    }

    /**
     * Tokens are comments, script or style blocks, tags and text runs, and only text runs that
     * contain letters are translated. Spanish is passed through only when the page contains
     * "Recibo de dinero". Otherwise ES goes through traducir with forzar set. The call blocks on
     * the network, unlike html, which uses the worker thread.
     */
    fun documento(context: Context, html: String, lang: String): String {
        if (lang == "ES" && html.contains("Recibo de dinero", true)) return html
        val tokens = Regex("<!--[\\s\\S]*?-->|<(?:script|style)\\b[^>]*>[\\s\\S]*?</(?:script|style)>|<[^>]+>|[^<]+", RegexOption.IGNORE_CASE)
            .findAll(html).map { it.value }.toList()
        val indices = tokens.indices.filter { !tokens[it].startsWith("<") && tokens[it].any(Char::isLetter) }
        // Entities are decoded before translating and encoded again afterwards, so "&amp;" goes
        // out as "&" and comes back as "&amp;".
        val textos = indices.map { Html.fromHtml(tokens[it], Html.FROM_HTML_MODE_LEGACY).toString() }
        val traducido = traducir(context, textos, lang, lang == "ES")
        val salida = tokens.toMutableList()
        indices.forEachIndexed { n, i ->
            val original = tokens[i]
            // The original's leading and trailing whitespace surrounds the trimmed, re-encoded
            // translation. Example: "\n  Total " keeps "\n  " before the translation and " " after
            // it.
            val inicio = if (original.isBlank()) original else original.takeWhile(Char::isWhitespace)
            val fin = if (original.isBlank()) original else original.takeLastWhile(Char::isWhitespace)
            salida[i] = inicio + TextUtils.htmlEncode(traducido[n].trim()) + fin
        }
        return salida.joinToString("")
    }

    /**
     * Spanish content loads at once. For other languages a placeholder is shown while the worker
     * translates, and any failure shows the untranslated HTML with a Spanish toast.
     */
    fun html(activity: Activity, web: WebView, html: String) {
        val lang = contenido(activity)
        if (lang == "ES") { web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null); return }
        web.loadDataWithBaseURL(null, "<p>Traduciendo documento… / Translating…</p>", "text/html", "UTF-8", null)
        worker.execute {
            val resultado = runCatching {
                val tokens = Regex("<!--[\\s\\S]*?-->|<(?:script|style)\\b[^>]*>[\\s\\S]*?</(?:script|style)>|<[^>]+>|[^<]+", RegexOption.IGNORE_CASE)
                    .findAll(html).map { it.value }.toList()
                val indices = tokens.indices.filter { !tokens[it].startsWith("<") && tokens[it].any(Char::isLetter) }
                val textos = indices.map { Html.fromHtml(tokens[it], Html.FROM_HTML_MODE_LEGACY).toString() }
                val traducido = traducir(activity, textos, lang)
                val salida = tokens.toMutableList()
                // Html.fromHtml drops a run's leading whitespace, so the original's is put back before it.
                indices.forEachIndexed { n, i -> salida[i] = tokens[i].takeWhile(Char::isWhitespace) + TextUtils.htmlEncode(traducido[n]) }
                salida.joinToString("")
            }.getOrElse {
                handler.post { Toast.makeText(activity, "No se pudo traducir. Se muestra el documento original.", Toast.LENGTH_LONG).show() }
                html
            }
            // The page is loaded only if the activity still exists when the result arrives.
            handler.post { if (!activity.isDestroyed) web.loadDataWithBaseURL(null, resultado, "text/html", "UTF-8", null) }
        }
    }
}
