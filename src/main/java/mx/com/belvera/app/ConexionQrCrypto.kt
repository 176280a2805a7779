/*
 * Turns a scanned connection QR into a ConexionMovil. desencriptar Base64-decodes the text and
 * AES-CBC decrypts it. interpretar then splits the resulting plain text on '|' into connection
 * fields, so the output of the first call is the input of the second.
 */
package mx.com.belvera.app

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ConexionQrCrypto {
    fun desencriptar(texto: String): String {
        // The MIME decoder accepts line breaks inside the text, and trim drops surrounding
        // whitespace left by the scanner.
        val datos = Base64.getMimeDecoder().decode(texto.trim())
        // Los primeros 16 bytes son el IV; el resto, bloques AES completos.
        if (datos.size <= 16 || (datos.size - 16) % 16 != 0) {
            throw IllegalArgumentException("El QR no es una conexión Nimbo válida.")
        }
        val cifrado = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key is the 32-byte SHA-256 digest of a fixed passphrase, so this is AES-256.
        val clave = MessageDigest.getInstance("SHA-256")
            .digest("QR_PASSPHRASE_PLACEHOLDER".toByteArray(Charsets.UTF_8))
        cifrado.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(clave, "AES"),
            IvParameterSpec(datos.copyOfRange(0, 16))
        )
        // doFinal strips the PKCS5 padding and throws if the padding is invalid, which is what a
        // wrong key or damaged data usually produces.
        return cifrado.doFinal(datos.copyOfRange(16, datos.size))
            .toString(Charsets.UTF_8)
    }

    // Campos: servidor|base|puerto|usuario|clave|...|tipo
    fun interpretar(textoPlano: String): ConexionMovil {
        // At least five fields are required, indexes 0 to 4. Field 5 is ignored, and field 6
        // (tipo) is optional.
        val p = textoPlano.split('|')
        require(p.size >= 5) { "El QR no contiene los campos del servidor." }
        // A missing field 6 yields null, which is not equal to anything, so the type falls back to
        // LOCAL. The comparison ignores case.
        val tipo = if (p.getOrNull(6)?.trim().equals("NUBE", true)) "NUBE" else "LOCAL"
        val etiqueta = if (tipo == "NUBE") "Nube Nimbo" else "Servidor local"
        // An empty, non-numeric, zero or negative port falls back to the default for the type. For
        // example, "abc" with NUBE gives 3307.
        val puerto = p[2].trim().toIntOrNull()?.takeIf { it > 0 }
            ?: if (tipo == "NUBE") 3307 else 3306
        // The user name falls back to "root" when empty. The key is not trimmed, so its spaces are
        // kept.
        return ConexionMovil(tipo = tipo, descripcion = etiqueta, host = p[0].trim(),
            baseDatos = p[1].trim(), puerto = puerto, usuario = p[3].trim().ifEmpty { "root" },
            clave = p[4]).validar()
    }
}
