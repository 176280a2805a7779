/*
 * Builds the shareable text of a visitor invitation from a PaseQr. texto is the entry point: it
 * refuses passes that are not "ACTIVO" or have already ended. It then calls token to decide
 * whether an 8-digit PIN is shown, restante for the remaining-time line, and enlace to filter the
 * help and map links. The end time is placed in the pass's own zona before being compared with
 * ahora.
 */
package mx.com.belvera.app

import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object MensajeInvitacion {

    /** Acepta únicamente una dirección web limpia; además de evitar pegar
     * basura y saltos que rompan el mensaje, impide usar esquemas riesgosos
     * como content:, file:, javascript: o intents desde un enlace. */
    fun enlace(valor: String): String {
        val texto = valor.trim()
        if (texto.isEmpty() || texto.length > 1000 || texto.any {
                it.isWhitespace() || Character.isISOControl(it)
            }
        ) return ""
        // A malformed URI makes the URI constructor throw, and runCatching turns that into "".
        return runCatching {
            val u = URI(texto)
            val esquema = u.scheme?.lowercase()
            val host = u.host
            if (esquema !in setOf("http", "https") || host.isNullOrBlank() ||
                u.userInfo != null) ""
            else texto
        }.getOrDefault("")
    }

    /**
     * Regex.matches needs the whole PIN to match, so only exactly eight ASCII digits pass. Seven
     * digits yield "", and the message then says "pase" and shows no PIN.
     */
    fun token(p: PaseQr): String {
        val pin = p.pinManual
        return if (Regex("[0-9]{8}").matches(pin)) pin else ""
    }

    /**
     * Whole seconds are truncated. For example, 3725 s gives 1 hour and 2 minutes, so "Expira en 1
     * hora, 2 minutos". 7200 s gives "Expira en 2 horas" with the zero minutes left out. 59 s
     * gives the under-a-minute text. An invalid zona id makes ZoneId.of throw.
     */
    fun restante(p: PaseQr, ahora: Instant): String {
        val zonaFin = p.fin.atZone(ZoneId.of(p.zona)).toInstant()
        var segundos = Duration.between(ahora, zonaFin).seconds
        if (segundos <= 0) return "Pase vencido"

        val horas = segundos / 3600
        val minutos = (segundos % 3600) / 60
        if (horas == 0L && minutos == 0L) return "Expira en menos de 1 minuto"

        val partes = listOfNotNull(
            if (horas > 0) "$horas ${if (horas == 1L) "hora" else "horas"}" else null,
            if (minutos > 0 || horas == 0L)
                "$minutos ${if (minutos == 1L) "minuto" else "minutos"}"
            else null
        )
        return "Expira en ${partes.joinToString(", ")}"
    }

    fun texto(p: PaseQr, ahora: Instant): String {
        // On failure, require throws IllegalArgumentException carrying this message.
        require(p.estado == "ACTIVO" && p.fin.atZone(ZoneId.of(p.zona)).toInstant() > ahora) {
            "La invitación ya no está vigente."
        }
        // Numeric 24-hour day/month/year pattern.
        val fmt = DateTimeFormatter.ofPattern(
            "dd/MM/yyyy HH:mm", Locale("es", "MX"))
        val token = token(p)
        val ayuda = enlace(p.urlAyuda)
        val mapa = enlace(p.urlGps)

        return buildString {
            appendLine("🏡 INVITACIÓN BELVERA")
            appendLine(p.comunidad)
            appendLine()
            // The guest name is uppercased in the greeting.
            append("Hola, ${p.invitado.uppercase()}.\n")
            append("Tu ${if (token.isEmpty()) "pase" else "token"} BelveRa para ingresar a ${p.comunidad}")
            if (token.isNotEmpty()) append(" es:\n\n🔑 $token")
            appendLine()
            // The leading newline leaves a blank line before the remaining-time line.
            appendLine("\n⏳ ${restante(p, ahora)}")
            appendLine("🗓️ Desde: ${p.inicio.format(fmt)}")
            // inicio and fin are printed as stored, and the zone id is given separately on the
            // Horario line.
            appendLine("Hasta: ${p.fin.format(fmt)}")
            appendLine("Horario: ${p.zona}")
            appendLine()
            appendLine("🚪 Acceso: ${p.acceso}")
            appendLine("🏠 Visita a: ${p.propiedad}")
            appendLine()
            append("Presenta el QR de la imagen en el lector del acceso.")
            if (token.isNotEmpty()) {
                append(" Si no puede leerlo, selecciona la opción PIN/contraseña del biométrico e ingresa los 8 dígitos del token.")
            }
            // A link is appended only if it survived enlace, so a rejected URL leaves no heading
            // behind.
            if (ayuda.isNotEmpty()) append("\n\n▶️ ¿Cómo usar tu pase?\n$ayuda")
            if (mapa.isNotEmpty()) append("\n\n📍 ¿Cómo llegar?\n$mapa")
        }
    }
}
