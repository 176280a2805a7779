/*
 * Rewrites SQL so every placeholder becomes a plain ?, and returns it with the values in matching
 * order. compilar walks the text one character at a time, using estado and comilla to skip
 * comments and quoted literals. Each %s, ? or @pN it finds goes to agregarParametro, which records
 * the index, appends the value to salida and emits ?. After the scan it requires every parameter
 * to have been referenced.
 */
package mx.com.belvera.app

internal object ParametrosSql {
    fun preparar(sql: String, parametros: List<Any?>): String = compilar(sql, parametros).sql

    fun compilar(sql: String, parametros: List<Any?>): ConsultaPreparada {
        val resultado = StringBuilder(sql.length)
        val usados = linkedSetOf<Int>()
        val salida = mutableListOf<Any?>()
        // %s and ? share indiceCompatibilidad, so "? %s" takes parameters 0 and 1.
        var indiceCompatibilidad = 0; var estado = Estado.NORMAL; var comilla: Char? = null; var i = 0
        while (i < sql.length) {
            val actual = sql[i]; val siguiente = sql.getOrNull(i + 1)
            when {
                estado == Estado.LINEA -> { resultado.append(actual); if (actual == '\n') estado = Estado.NORMAL }
                estado == Estado.BLOQUE -> { resultado.append(actual); if (actual == '*' && siguiente == '/') { resultado.append('/'); estado = Estado.NORMAL; i += 2; continue } }
                comilla != null -> {
                    resultado.append(actual)
                    // A backslash copies the next character too, so an escaped quote does not
                    // close the literal.
                    if (actual == '\\' && siguiente != null) { resultado.append(siguiente); i += 2; continue }
                    if (actual == comilla) { if (siguiente == comilla) { resultado.append(siguiente); i += 2; continue }; comilla = null }
                }
                actual == '"' || actual == '\'' || actual == '`' -> { comilla = actual; resultado.append(actual) }
                actual == '#' -> { resultado.append(actual); estado = Estado.LINEA }
                // -- opens a comment only if a whitespace character follows it.
                actual == '-' && siguiente == '-' && sql.getOrNull(i + 2)?.isWhitespace() == true -> { resultado.append(actual); estado = Estado.LINEA }
                actual == '/' && siguiente == '*' -> { resultado.append("/*"); estado = Estado.BLOQUE; i += 2; continue }
                actual == '%' && siguiente == 's' && !sql.getOrNull(i - 1).esAlfanumerico() && !sql.getOrNull(i + 2).esAlfanumerico() -> { agregarParametro(parametros, usados, salida, resultado, indiceCompatibilidad); indiceCompatibilidad++; i += 2; continue }
                actual == '?' || (actual == '@' && siguiente == 'p' && sql.getOrNull(i + 2)?.isDigit() == true) -> {
                    // @pN uses N as a zero-based index, and i is left on the last digit so the i++
                    // below moves past it; for example "@p1, ?, @p1" with [a, b] gives the values
                    // [b, a, b].
                    val indice = if (actual == '@') { var final = i + 2; while (final < sql.length && sql[final].isDigit()) final++; sql.substring(i + 2, final).toInt().also { i = final - 1 } } else { indiceCompatibilidad++; indiceCompatibilidad - 1 }
                    agregarParametro(parametros, usados, salida, resultado, indice)
                }
                else -> resultado.append(actual)
            }
            i++
        }
        // Indices may repeat, but each parameter must appear at least once.
        require(usados.size == parametros.size) { "La cantidad de parámetros SQL no coincide con la consulta." }
        return ConsultaPreparada(resultado.toString(), salida)
    }

    private fun agregarParametro(
        parametros: List<Any?>, usados: MutableSet<Int>, salida: MutableList<Any?>, resultado: StringBuilder, indice: Int,
    ) {
        if (indice !in parametros.indices) throw IllegalArgumentException("La cantidad de parámetros SQL no coincide con la consulta.")
        usados += indice; salida += parametros[indice]; resultado.append('?')
    }

    /**
     * null counts as not alphanumeric, so a %s at either end of the text still matches.
     */
    private fun Char?.esAlfanumerico() = this != null && isLetterOrDigit()
    private enum class Estado { NORMAL, LINEA, BLOQUE }
}
