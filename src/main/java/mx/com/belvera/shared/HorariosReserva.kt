package mx.com.belvera.shared

object HorariosReserva {
    /** Convierte minutos del día al formato visible de 24 horas. */
    fun texto(minutos: Int): String {
        // 1440 is accepted so a midnight close shows as 24:00.
        require(minutos in 0..1440)
        return "${(minutos / 60).toString().padStart(2, '0')}:${(minutos % 60).toString().padStart(2, '0')}"
    }

    /** Valida que una reserva quede dentro del horario y en bloques de quince minutos. */
    fun validar(h: HorarioReserva, inicio: Int, fin: Int) {
        require(h.habilitado) {
            h.motivo.ifBlank { "Este día no está disponible para reservar." }
        }
        // Both ends must fall on 15-minute marks. Fin may be 1440 to end at midnight.
        require(inicio in 0..1439 && fin in 1..1440 && inicio < fin && inicio % 15 == 0 && fin % 15 == 0) {
            "Elige horas válidas en intervalos de 15 minutos."
        }
        require(inicio >= h.abre && fin <= h.cierra) {
            "El horario permitido es de ${texto(h.abre)} a ${texto(h.cierra)}."
        }
        if (!h.porHoras) {
            // Full-day areas accept only the exact abre-to-cierra range.
            require(inicio == h.abre && fin == h.cierra) {
                "Esta área se reserva por día completo."
            }
        }
    }

    /** Medio abierto: una reserva puede empezar cuando otra termina exactamente a esa hora. */
    fun cruza(inicio: Int, fin: Int, otroInicio: Int, otroFin: Int) = inicio < otroFin && fin > otroInicio
}
