/*
 * Checks that dotted version strings have two to four numeric parts, compares two of them part by
 * part, and accepts a download URL only when it is an HTTPS link to a version-named APK on one
 * fixed host.
 */
package mx.com.belvera.app

import java.net.URI

internal object VersionCoto {
    private fun partes(version: String): List<Int> {
        // A string like "1" or "1.2.3.4.5" throws IllegalArgumentException, and a part too large
        // for Int still fails in toInt.
        require(Regex("[0-9]+(?:\\.[0-9]+){1,3}").matches(version)) { "Versión inválida." }
        return version.split('.').map(String::toInt)
    }

    // Compara por componentes; los que faltan cuentan como 0.
    fun comparar(a: String, b: String): Int {
        val partesA = partes(a)
        val partesB = partes(b)
        repeat(maxOf(partesA.size, partesB.size)) { index ->
            val diferencia = partesA.getOrElse(index) { 0 }.compareTo(partesB.getOrElse(index) { 0 })
            if (diferencia != 0) return diferencia
        }
        return 0
    }

    /**
     * Any parse exception gives false; port -1 means the URL has no explicit port.
     */
    fun urlPermitida(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host.equals("apps.example", ignoreCase = true) &&
            uri.port in listOf(-1, 443) && uri.userInfo == null && uri.fragment == null &&
            uri.path.matches(Regex("/descargas/EasyCoto-[0-9]+(?:\\.[0-9]+){1,3}\\.apk"))
    }.getOrDefault(false)
}
