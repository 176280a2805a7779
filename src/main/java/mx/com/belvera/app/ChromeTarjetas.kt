/*
 * Shows the page's JavaScript confirm() prompt as a native dialog and answers the page exactly
 * once.
 */
package mx.com.belvera.app

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

open class ChromeTarjetas : WebChromeClient() {
    override fun onJsConfirm(v: WebView, url: String, message: String, result: JsResult): Boolean {
        var resuelto = false
        fun resolver(seguir: Boolean) {
            // Only the first callback answers the JsResult; later ones are ignored.
            if (resuelto) return
            resuelto = true
            if (seguir) result.confirm() else result.cancel()
        }
        DialogoTarjetas(v.context)
            .setTitle("Confirmar")
            .setMessage(message)
            .setPositiveButton("Continuar") { _, _ -> resolver(true) }
            .setNegativeButton("Volver") { _, _ -> resolver(false) }
            .setOnCancelListener { resolver(false) }
            .show()
        // Returning true tells the WebView this dialog handles the prompt.
        return true
    }
}
