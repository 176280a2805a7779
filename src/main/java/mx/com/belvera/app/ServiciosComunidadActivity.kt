/*
 * Hosts a full-screen WebView that runs the community services page in client mode and connects it
 * to native features. onCreate sets up the WebView and its clients, which keep navigation inside
 * the portal's /api/servicios/ path and send other links to abrir. It also exposes a JavaScript
 * bridge named EasyServicios and loads the page, adding a quote id from the launching intent when
 * one is present. The upload field is shared by the file chooser callback and the picker result,
 * so at most one upload request is pending. onNewIntent passes a later quote id to the page that
 * is already loaded, and onDestroy releases the pending upload and the WebView.
 */
package mx.com.belvera.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import mx.com.nornelia.serviciospush.ServiciosPush

import org.json.JSONObject

/** Cliente de Servicios de la Comunidad. */
class ServiciosComunidadActivity : ComponentActivity() {

    private lateinit var web: WebView
    /**
     * File chooser callback the page is waiting on; it is cleared once the picker answers or the
     * activity is destroyed.
     */
    private var upload: ValueCallback<Array<Uri>>? = null
    /**
     * The picker returns one document, or null on cancel, and that value is passed through.
     * Clearing upload afterwards stops a second delivery to the same callback.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        upload?.onReceiveValue(uri?.let { arrayOf(it) })
        upload = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val verde = Color.rgb(7, 92, 55)
        window.statusBarColor = verde
        window.navigationBarColor = verde

        web = WebView(this)
        IdiomaCoto.prepararWeb(this, web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = true
        web.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.settings.setSupportMultipleWindows(true)
        CookieManager.getInstance()
            .setAcceptThirdPartyCookies(web, false)

        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String) {
                IdiomaCoto.aplicarWeb(this@ServiciosComunidadActivity, v)
            }

            override fun shouldOverrideUrlLoading(
                v: WebView,
                r: WebResourceRequest
            ): Boolean {
                val uri = r.url
                // Only https requests to the portal host with a path under /api/servicios/ load in
                // place, and a missing path counts as empty, so it fails the check. Every other
                // request goes to abrir and is consumed here, so the WebView never navigates away.
                if (uri.scheme == "https" && uri.host == "portal-servicios.example" &&
                    (uri.path ?: "").startsWith("/api/servicios/")
                ) return false
                abrir(uri)
                return true
            }
        }

        web.webChromeClient = object : ChromeTarjetas() {
            override fun onCreateWindow(
                v: WebView,
                dialog: Boolean,
                gesture: Boolean,
                result: Message
            ): Boolean {
                // Returning false refuses popups that were not started by a user gesture.
                if (!gesture) return false
                // The popup WebView is never shown. Its first navigation goes to abrir and the
                // view is then destroyed, so new-window links open outside the app.
                val emergente = WebView(this@ServiciosComunidadActivity)
                emergente.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        r: WebResourceRequest
                    ): Boolean {
                        abrir(r.url)
                        emergente.destroy()
                        return true
                    }
                }
                (result.obj as WebView.WebViewTransport).webView = emergente
                result.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                v: WebView,
                cb: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A previous callback that was never answered is cancelled with null before it is
                // replaced.
                upload?.onReceiveValue(null)
                upload = cb
                // Only images can be chosen, whatever accept types the page asks for in params.
                picker.launch(arrayOf("image/*"))
                return true
            }
        }

        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun listo() {
                val vault = Vault(this@ServiciosComunidadActivity)
                val movil = vault.cargar() ?: return
                vault.cargarAcceso(movil) ?: return
                val coto = ChatCoto(this@ServiciosComunidadActivity, vault)
                runOnUiThread {
                    // JSONObject.quote turns both values into escaped JavaScript string literals,
                    // so they cannot break out of the call.
                    web.evaluateJavascript(
                        "window.entrarChat(" + JSONObject.quote(coto.jid) + "," +
                            JSONObject.quote(vault.claveChat()) + ")", null
                    )
                }
            }

            @JavascriptInterface
            fun registrarAvisos(jid: String) {
                // web is a view, so registration is posted to the main thread.
                runOnUiThread { ServiciosPush.registrar(this@ServiciosComunidadActivity, web, jid) }
            }

            @JavascriptInterface
            fun cerrarAvisos() {
                ServiciosPush.cerrar(this@ServiciosComunidadActivity)
            }

            @JavascriptInterface
            fun guardarRegistro(raw: String) {
                ServiciosPush.recibirRegistro(this@ServiciosComunidadActivity, raw)
            }
        }, "EasyServicios")

        ServiciosPush.canales(this)
        // From API 33, posting notifications needs a runtime permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 702)

        val layout = FrameLayout(this).apply {
            setBackgroundColor(verde)
            addView(web, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        // Pads the layout by the system bar insets so page content is not drawn under the bars,
        // and the green background shows behind them.
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }
        setContentView(layout)
        WindowInsetsControllerCompat(window, layout)
            .isAppearanceLightStatusBars = false

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page gets the first chance to handle back, for example by closing an open
                // dialog. The result arrives as JSON, so only a literal true counts as handled.
                // Otherwise back moves through the WebView history, and the activity finishes when
                // there is none.
                web.evaluateJavascript("(window.cerrarCuadroActual&&window.cerrarCuadroActual())||false") { res ->
                    if (res != "true")
                        if (web.canGoBack()) web.goBack()
                        else finish()
                }
            }
        })
        // Only a 32-character lowercase hex id is accepted. A missing or malformed extra loads the
        // page without the parameter, and a valid id appends &cotizacion=<id>.
        val cotizacion = intent.getStringExtra("cotizacion").orEmpty()
            .takeIf { it.matches(Regex("[a-f0-9]{32}")) }
        val notificado = cotizacion?.let { "&cotizacion=$it" } ?: ""
        web.loadUrl("https://portal-servicios.example/api/servicios/app/?modo=cliente$notificado")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent)
        val cotizacion = intent.getStringExtra("cotizacion").orEmpty()
            .takeIf { it.matches(Regex("[a-f0-9]{32}")) } ?: return
        // The id is stored on window so the page can still read it if abrirCotizacion is not
        // defined yet. If the function already exists, it is called right away.
        web.evaluateJavascript(
            "window.cotizacionNotificada=" + JSONObject.quote(cotizacion) +
                ";if(window.abrirCotizacion)window.abrirCotizacion(window.cotizacionNotificada);",
            null
        )
    }

    private fun abrir(u: Uri) {
        val host = u.host.orEmpty()
        // Only https links to the portal or payment hosts, and tel: links, are opened with
        // ACTION_VIEW. Any other link is dropped with no feedback.
        val http = u.scheme == "https" && (host == "portal-servicios.example" ||
            host == "mercadopago.com.mx" || host.endsWith(".mercadopago.com.mx") || host == "sandbox.mercadopago.com.mx")
        // If no app can handle the link, the failure is caught and shown as a toast instead of
        // crashing.
        if (http || u.scheme == "tel") runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, u))
        }.onFailure {
            Toast.makeText(this, "No hay una aplicación disponible para abrir el enlace.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Answers any pending upload with null before the WebView is destroyed.
        upload?.onReceiveValue(null)
        web.destroy()
        super.onDestroy()
    }
}
