package mx.com.belvera.app

import java.util.Locale
import mx.com.belvera.shared.CredencialMiembro

/** Genera el recibo Carta Comité: llena la plantilla (asset recibo-carta.json, marcas {{clave}}) con los datos del recibo. */
object ReciboCartaMotor {
    private val marca = Regex("\\{\\{(\\w+)}}")

    // Una sola pasada: una marca que venga dentro de los datos no se vuelve a llenar.
    private fun llenar(texto: String, valores: Map<String, String>) = marca.replace(texto) { valores[it.groupValues[1]].orEmpty() }

    fun render(datos: DatosReciboCarta, plantilla: Map<String, String>, logoHtml: String): String {
        fun e(v: String?) = CredencialMiembro.escapar(v.orEmpty().trim())
        fun dato(m: Map<String, Any>, vararg k: String) = k.firstNotNullOfOrNull { m[it]?.toString()?.takeIf(String::isNotBlank) }.orEmpty()
        val importe = datos.cabecera["importe"]?.toString()?.toBigDecimalOrNull()?.let {
            dato(datos.divisa, "simbolo").ifEmpty { "$" } + "%,.2f".format(Locale.US, it) + " " + dato(datos.divisa, "clave")
        }.orEmpty()
        val empresa = dato(datos.empresa, "empresa", "nombre").ifEmpty { datos.recibo.comunidad }
        val filas = listOf(
            "folio" to datos.recibo.folio,
            "fecha" to dato(datos.cabecera, "fecha"),
            "recibimos" to dato(datos.cliente, "nombrefactura", "nombre").ifEmpty { datos.recibo.propietario },
            "rfc" to dato(datos.cliente, "rfcfactura", "rfc"),
            "casa" to dato(datos.cabecera, "casa"),
            "periodos" to dato(datos.cabecera, "periodos"),
        ) + datos.direcciones.map { d -> "direccion" to d.values.map { it.toString() }.filter(String::isNotBlank).joinToString(", ") }
        val cuerpo = filas.filter { it.second.isNotBlank() }
            .joinToString("") { (k, v) -> llenar(plantilla["fila"].orEmpty(), mapOf("etiqueta" to e(plantilla[k]), "valor" to e(v))) }
        return llenar(plantilla.getValue("documento"), mapOf(
            "logo" to logoHtml, "empresa" to e(empresa), "comunidad" to e(datos.recibo.comunidad.takeIf { it != empresa }),
            "titulo" to e(plantilla["titulo"]), "folio" to e(datos.recibo.folio), "filas" to cuerpo,
            "etiqueta_importe" to e(plantilla["etiqueta_importe"]), "importe" to e(importe), "pie" to e(plantilla["pie"]),
        ))
    }
}
