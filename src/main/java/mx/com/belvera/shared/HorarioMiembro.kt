/*
 * Validates and labels weekly access schedules for member groups, using a seven-bit day mask and
 * minutes from midnight; an end earlier than the start means the window ends the next day.
 */
package mx.com.belvera.shared

/** Horario de acceso para los grupos que lo requieren. */
object HorarioMiembro {
    fun requiere(grupo: String) = grupo in listOf("TRABAJADORES","TRABAJADOR_TEMPORAL","EMPLEADO","EMPLEADOS","FAMILIA_EXTERNA")

    fun validar(dias: Int, inicio: Int, fin: Int, cierreAdmin: Int, inicioAdmin: Int) {
        require(dias in 0..127 && inicio in 0..1439 && fin in 0..1440 && inicio != fin) { "Selecciona días y un horario válido." }
        // Example: inicio 1320, fin 120 becomes 1560, then it is checked against the admin close
        // shifted the same way.
        val finEfectivo = fin + if (fin < inicio) 1_440 else 0
        val cierreEfectivo = cierreAdmin + if (cierreAdmin < inicioAdmin) 1_440 else 0  // Guardia de un turno nocturno.
        require(finEfectivo <= cierreEfectivo) { "La hora hasta supera el cierre de administración." }
    }

    fun hora(minutos: Int) = "${(minutos / 60).toString().padStart(2, '0')}:${(minutos % 60).toString().padStart(2, '0')}"
    fun etiqueta(dias: Int, inicio: Int, fin: Int): String {
        val nombres = listOf("Lun","Mar","Mié","Jue","Vie","Sáb","Dom")
        // Bit i selects the name at index i, so dias 5 gives "Lun, Mié".
        val texto = nombres.filterIndexed { i, _ -> dias and (1 shl i) != 0 }.joinToString(", ")
        return "$texto · ${hora(inicio)} a ${hora(fin)}${if (fin < inicio) " (día siguiente)" else ""}"
    }
}
