package mx.com.belvera.shared

/** Horario de reserva. Los minutos se miden desde medianoche. */
data class HorarioReserva(
    val porHoras: Boolean,
    val habilitado: Boolean,
    val abre: Int,
    val cierra: Int,
    val motivo: String = "",
    val diasAnticipacion: Int = 30,
)
