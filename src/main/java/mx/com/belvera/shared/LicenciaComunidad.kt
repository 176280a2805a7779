/*
 * Checks a community connection lookup in a fixed order and returns its id; the first unmet check
 * throws IllegalArgumentException with that check's message.
 */
package mx.com.belvera.shared

object LicenciaComunidad {
    /** Acepta una sola comunidad sin bloqueo y con licencia vigente; devuelve su id. */
    fun validar(cantidad: Int, id: Long, bloqueado: String, vencimiento: String, hoyServidor: String): Long {
        require(cantidad == 1) { "La conexión debe corresponder a una sola comunidad. Solicita a la administración que la revise." }
        require(bloqueado == "0") { "El servicio de tu comunidad está bloqueado. La administración debe revisar la licencia general de la PC." }
        require(fechaValida(vencimiento) && fechaValida(hoyServidor)) {
            "La administración debe actualizar el host y confirmar la licencia general de tu comunidad."
        }
        // Compared as strings, and equal dates pass, so a license expiring today is still
        // accepted.
        require(vencimiento >= hoyServidor) { "La licencia general de tu comunidad está vencida. Solicita su renovación a la administración." }
        require(id > 0) { "No se pudo confirmar la comunidad de esta conexión." }
        return id
    }

    /**
     * Any exception thrown by CotoRules.validarFecha makes the date invalid.
     */
    private fun fechaValida(valor: String) = runCatching { CotoRules.validarFecha(valor) }.isSuccess
}
