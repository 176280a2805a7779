/*
 * Confines page navigation to the appassets.androidplatform.net host, while every resource request
 * first goes through the given WebViewAssetLoader.
 */
package mx.com.belvera.app

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

/** Rechaza errores de certificado y sirve las peticiones desde activos locales. */
class TelefonoWebViewClient(private val loader: WebViewAssetLoader) : WebViewClient() {
    override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) = h.cancel()
    /**
     * The loader returns null for URLs it cannot match, and the WebView then loads those itself.
     */
    override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(r.url)
    /**
     * Returning true cancels the navigation, so any other host, or a URL without one, is not
     * loaded.
     */
    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
        r.url.host != "appassets.androidplatform.net"
}
