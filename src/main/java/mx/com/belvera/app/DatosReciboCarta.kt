package mx.com.belvera.app

/**
 * Datos de un recibo de propietario para imprimir en la carta: el recibo, la empresa,
 * el cliente, la cabecera y los grupos a imprimir.
 */
data class DatosReciboCarta(
    val recibo: ReciboPropietario,
    val empresa: Map<String, Any>,
    val cliente: Map<String, Any>,
    val cabecera: Map<String, Any>,
    val grupos: List<String>,
    val base: String,
    val direcciones: List<Map<String, Any>> = emptyList(),
    val divisa: Map<String, Any> = emptyMap(),
)
