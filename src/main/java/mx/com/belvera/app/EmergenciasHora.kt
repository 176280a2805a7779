/*
 * Converts a server timestamp, read as UTC with a space or T separator, to device-local dd/MM/yyyy
 * HH:mm, or returns its first 19 characters when parsing fails.
 */
package mx.com.belvera.app

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object EmergenciasHora {
    fun local(s: String): String =
        runCatching {
            LocalDateTime.parse(s.replace(' ', 'T')).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        }.getOrDefault(s.take(19))
}
