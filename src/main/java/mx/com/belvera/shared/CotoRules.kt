/*
 * Checks sign-in input, dates and hour counts, and sets which reservation states block a day and
 * which state changes are allowed.
 */
package mx.com.belvera.shared

object CotoRules {
    const val version = "0.3.0"

    fun validarAcceso(nombre: String, pin: String) {
        val usuario = nombre.trim()
        // The name is trimmed first and must be 1 to 250 characters long.
        require(usuario.isNotEmpty() && usuario.length < 251) { "Escribe el nombre de tu usuario." }
        // The key is not trimmed and must be 1 to 80 characters long.
        require(pin.isNotEmpty() && pin.length < 81) { "Escribe tu clave de acceso (máximo 80 caracteres)." }
    }

    fun validarFecha(fecha: String) {
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(fecha)) { "Selecciona una fecha válida." }
        val anio = fecha.take(4).toInt()
        val mes = fecha.substring(5, 7).toInt()
        val dia = fecha.takeLast(2).toInt()
        val bisiesto = anio % 4 == 0 && (anio % 100 != 0 || anio % 400 == 0)
        val dias = listOf(31, if (bisiesto) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        // The leap rule lets 2024-02-29 through but rejects 2023-02-29.
        require(anio in 2000..2099 && mes in 1..12 && dia in 1..dias[mes - 1]) { "Selecciona una fecha válida." }
    }

    /**
     * These are the same states the existente query treats as occupying the area.
     */
    fun bloquea(estado: String) = estado in setOf("PENDIENTE", "CONFIRMADA", "FINALIZADA")

    /**
     * Zero-padded ISO dates sort as text in date order, so fecha <= hoy compares days correctly.
     * Only confirmed reservations dated today or earlier can be finalized.
     */
    fun transicion(actual: String, nuevo: String, fecha: String, hoy: String): Boolean {
        validarFecha(fecha); validarFecha(hoy)
        return if (actual == "PENDIENTE") nuevo == "CONFIRMADA" || nuevo == "CANCELADA"
        else actual == "CONFIRMADA" && (nuevo == "CANCELADA" || (nuevo == "FINALIZADA" && fecha <= hoy))
    }

    fun validarHoras(horas: Int) {
        require(horas in 1..720) { "Selecciona entre 1 y 720 horas." }
    }

    fun etiquetaEstado(estado: String) = when (estado) {
        "PENDIENTE" -> "Pendiente"; "CONFIRMADA" -> "Confirmada"; "FINALIZADA" -> "Finalizada"
        "CANCELADA" -> "Cancelada"; else -> estado
    }
}
