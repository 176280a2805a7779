/*
 * Pulls the host out of a server address and tests it, lowercased, against a fixed host set.
 */
package mx.com.belvera.app

import java.net.URI
import java.util.Locale

object RutaServidor {
    private val cloud = setOf(
        "nube-principal.example",
        "www.nube-principal.example",
        "nube-secundaria.example",
        "www.nube-secundaria.example",
        "203.0.113.10"
    )

    fun host(host: String): String {
        val completo = if (host.contains("://")) host.trim() else "mysql://${host.trim()}"
        return requireNotNull(URI(completo).host) { "Servidor inválido." }
    }

    fun esNorneLiaCloud(host: String): Boolean = host(host).lowercase(Locale.ROOT) in cloud
}
