package mx.com.belvera.app

/** Vista de transparencia del coto. [filas]/[meses] son grillas de valores en texto. */
data class DatosTransparenciaCoto(
    val nombre: String,
    val desde: String,
    val hasta: String,
    val filas: List<Map<String, String>>,
    val meses: List<Map<String, String>>,
)
