/*
 * Keeps receipt HTML on disk under raiz, with one folder per SHA-256 hex of the key and a
 * sanitized file name, so the same key and name map to the same file. leer returns the file only
 * when it is non-empty and starts with "<html" within 4096 characters. guardar writes a temp file
 * beside it and renames it into place.
 */
package mx.com.belvera.app

import java.io.File
import java.security.MessageDigest

/** Caché en disco de recibos HTML, agrupados por el hash de la clave. */
class ReciboArchivoCache(private val raiz: File) {

    private fun hash(valor: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(valor.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun archivo(clave: String, nombre: String): File {
        // Any character that is not a letter, digit, "_", "." or "-" becomes "_". The name is cut
        // to 170 characters before ".html" is added, so "recibo 5/2" becomes "recibo_5_2.html".
        val seguro = nombre.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(170)
            .let { if (it.endsWith(".html", true)) it else "$it.html" }
        return File(File(raiz, hash(clave)), seguro)
    }

    fun leer(clave: String, nombre: String): File? {
        val archivo = archivo(clave, nombre)
        if (!archivo.isFile || archivo.length() == 0L) return null
        return runCatching {
            // Solo se revisa el inicio del archivo para confirmar que es HTML.
            val conteo = archivo.bufferedReader().use {
                CharArray(4096).let { buffer ->
                    val leidos = it.read(buffer)
                    if (leidos > 0) String(buffer, 0, leidos) else ""
                }
            }
            archivo.takeIf { conteo.contains("<html", true) }
        }.getOrNull()
    }

    fun guardar(clave: String, nombre: String, html: String): File {
        require(html.contains("<html", true)) { "El recibo está incompleto." }
        val destino = archivo(clave, nombre)
        destino.parentFile!!.mkdirs()
        val temporal = File.createTempFile("recibo-", ".tmp", destino.parentFile)
        try {
            temporal.writeText(html, Charsets.UTF_8)
            // A failed rename throws, and the finally removes the temp file either way.
            require(temporal.renameTo(destino)) { "No se pudo guardar el recibo." }
        } finally {
            temporal.delete()
        }
        return destino
    }
}
