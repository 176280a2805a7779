/*
 * Decides whether a menu function shows. Only keys in opcionales can be hidden, and only by the
 * rows the query returns.
 */
package mx.com.belvera.shared

object FuncionesComunidad {
    const val consulta = "SELECT funcion FROM cotos_apk_funciones WHERE idcoto=%s AND visible=0"
    val opcionales = listOf("asamblea","votaciones","vecinos","inmuebles","tecnicos","servicios","reservas","mejoras")
    fun visible(clave: String, ocultas: List<String>) = clave !in opcionales || clave !in ocultas
}
