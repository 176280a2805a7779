/*
 * Immutable record of one QR pass with guest, property, zone and an inicio to fin window;
 * pinManual and both URLs default to empty.
 */
package mx.com.belvera.app

import java.time.LocalDateTime

data class PaseQr(
    val id: String, val invitado: String, val telefono: String, val comunidad: String,
    val propiedad: String, val acceso: String, val inicio: LocalDateTime, val fin: LocalDateTime,
    val zona: String, val estado: String, val qr: String, val detalle: String,
    val remitente: String, val pinManual: String = "", val urlGps: String = "", val urlAyuda: String = "",
)
