/*
 * Builds member credentials: checks the number, forms the QR payload, and fills an HTML template.
 * The template gets escaped text, a photo or a placeholder, and the QR image.
 */
package mx.com.belvera.shared

object CredencialMiembro {
    private const val QR = "BELVERA:MIEMBRO:"
    /**
     * Insertion order is kept, so the groups come out in the order listed.
     */
    val grupos = linkedMapOf(
        "FAMILIA_INTERNA" to "Miembro de la familia",
        "INQUILINOS" to "Inquilino",
        "TRABAJADORES" to "Trabajador fijo",
        "TRABAJADOR_TEMPORAL" to "Trabajador temporal",
        "FAMILIA_EXTERNA" to "Familia externa / visitas",
        "OTROS" to "Otros"
    )

    /**
     * Requires exactly ten digits with no leading zero.
     */
    fun numeroValido(numero: String): Boolean = numero.matches(Regex("[1-9][0-9]{9}"))

    fun qr(coto: Long, numero: String): String {
        require(coto > 0L && numeroValido(numero))
        // For example, coto 7 with number 1000000001 gives "BELVERA:MIEMBRO:7:1000000001".
        return "$QR$coto:$numero"
    }

    /**
     * The & is replaced first so entities added by the later replacements are not escaped again.
     */
    fun escapar(valor: String) = valor
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    fun html(
        plantilla: String,
        nombre: String,
        casa: String,
        comunidad: String,
        grupo: String,
        numero: String,
        fotoBase64: String,
        qrBase64: String,
        generada: String = "",
        vigencia: String = "Vigencia no especificada",
        horario: String = ""
    ): String {
        require(numeroValido(numero))
        val foto = fotoBase64.filter { !it.isWhitespace() }
        // Whitespace is removed from the photo before the Base64 character check, but the QR data
        // is checked as given.
        require(foto.all { it.isLetterOrDigit() || it in "+/=" })
        require(qrBase64.all { it.isLetterOrDigit() || it in "+/=" })
        // An unknown group code is shown as is, but still escaped.
        val etiqueta = grupos[grupo] ?: grupo
        val imagen = if (foto.isEmpty()) "<div class='foto sin-foto'>Sin fotografía</div>"
        else "<img class='foto' alt='Fotografía' src='data:image/jpeg;base64,$foto'>"
        // Each {{KEY}} is replaced in map order. NUMERO and QR go in unescaped because the checks
        // above have already limited their characters.
        return mapOf(
            "NOMBRE" to escapar(nombre), "CASA" to escapar(casa), "COMUNIDAD" to escapar(comunidad),
            "GRUPO" to escapar(etiqueta), "NUMERO" to numero, "GENERADA" to escapar(generada),
            "VIGENCIA" to escapar(vigencia), "HORARIO" to escapar(horario), "QR" to qrBase64, "FOTO" to imagen
        ).entries.fold(plantilla) { acumulado, valor -> acumulado.replace("{{${valor.key}}}", valor.value) }
    }
}
