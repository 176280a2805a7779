package mx.com.belvera.app

/** The community's SQL, live (SqlServidor) or demo (DemoSql). */
interface CotoSql {
    fun query(sql: String, p: List<Any?>): List<Map<String, Any?>>
    fun execute(sql: String, p: List<Any?>): ResultadoEjecucionMovil
}

/** A column as text: null gives "", a boolean "1" or "0". */
fun Map<String, Any?>.texto(k: String): String = when (val v = this[k]) {
    null -> ""
    is Boolean -> if (v) "1" else "0"
    else -> v.toString()
}

@JvmName("textoFila")
fun texto(fila: Map<String, Any?>, k: String) = fila.texto(k)

/** A column as a whole number, also from text such as "450.0000" or a boolean; anything else gives 0. */
fun Map<String, Any?>.entero(k: String): Int = when (val v = this[k]) {
    is Number -> v.toInt()
    is Boolean -> if (v) 1 else 0
    else -> texto(k).trim().toBigDecimalOrNull()?.toInt() ?: 0
}

@JvmName("enteroFila")
fun entero(fila: Map<String, Any?>, k: String) = fila.entero(k)

fun Throwable.mensaje(): String = message?.takeIf { it.isNotBlank() } ?: "No se pudo completar la operación."
