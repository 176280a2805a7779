package mx.com.belvera.app

import mx.com.belvera.shared.LicenciaComunidad

/** Valida la licencia de la comunidad; el candado exige que la consulta devuelva una sola fila. */
internal object PoliticaLicenciaComunidad {
    // Devuelve la comunidad y la fecha de hoy en la zona horaria recibida en %s;
    // LIMIT 2 permite detectar que hay más de una fila.
    const val SQL = "SELECT g.id AS comunidad_id,COALESCE(g.bloqueado_apk_cotos,1) AS bloqueado," +
        "DATE_FORMAT(g.licencia_apk_cotos_hasta,'%Y-%m-%d') AS vence," +
        "DATE_FORMAT(CONVERT_TZ(UTC_TIMESTAMP(),'+00:00',%s),'%Y-%m-%d') AS hoy FROM generales g ORDER BY g.id LIMIT 2"
    fun validar(filas: List<Map<String, Any?>>): Long {
        // Zero rows or more than one row give an empty map. The real row count still goes to
        // LicenciaComunidad.
        val fila: Map<String, Any?> = filas.singleOrNull() ?: emptyMap()
        return try {
            // A non-numeric comunidad_id becomes 0.
            LicenciaComunidad.validar(filas.size, fila.texto("comunidad_id").toLongOrNull()
                ?: 0L, fila.texto("bloqueado"), fila.texto("vence"),
                fila.texto("hoy"))
        } catch (error: IllegalArgumentException) {
            // A null message becomes empty.
            throw ComunidadBloqueadaException(error.message.orEmpty())
        }
    }
}
