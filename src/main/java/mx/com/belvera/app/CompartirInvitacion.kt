/*
 * Renders an invitation card as one bitmap, stores it as a PNG in the cache folder, and sends it
 * through a share intent. The card has a header, a QR code, an optional token and detail text. The
 * file Uri returned by guardar is what whatsapp needs, so a caller goes imagen, then guardar, then
 * whatsapp. All three methods are stateless and share nothing between calls.
 */
package mx.com.belvera.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

object CompartirInvitacion {
    fun imagen(
        qr: Bitmap,
        comunidad: String,
        invitado: String,
        propiedad: String,
        desde: String,
        hasta: String,
        zona: String,
        acceso: String,
        logo: Bitmap? = null,
        pin: String = "",
        restante: String = "",
        hayAyuda: Boolean = false,
        hayGps: Boolean = false
    ): Bitmap {
        // Text layouts wrap at 920 and are drawn at x = 60, so the margins are (1040 − 920) / 2 =
        // 60 on each side.
        val ancho = 1040
        val verde = Color.rgb(15, 79, 53)
        val tinta = Color.rgb(25, 49, 39)
        val muted = Color.rgb(91, 109, 99)
        val encabezado = listOf(
            texto("BELVERA · BIENVENIDO", 28f, Color.WHITE, true),
            texto(comunidad, 42f, Color.WHITE, true)
        )
        val contenido = listOf(
            texto("INVITACIÓN TEMPORAL", 25f, verde, true),
            texto(invitado.uppercase(), 40f, tinta, true)
        )
        // Only exactly eight ASCII digits count as a token. "1234567" or an empty pin gives an
        // empty token, so the token panel is left out and the QR-only instruction is used.
        val token = pin.takeIf { it.matches(Regex("[0-9]{8}")) }.orEmpty()
        val bloquesToken = if (token.isNotEmpty()) listOf(
            texto("TU TOKEN DE INGRESO", 24f, verde, true),
            texto(token, 66f, verde, true)
        ) else emptyList()
        val contentBlocks = buildList {
            restante.takeIf { it.isNotEmpty() }?.let { add(texto(it, 32f, verde, true)) }
            add(texto("$propiedad\nAcceso: $acceso", 29f, tinta, true))
            add(texto("Desde: $desde\nHasta: $hasta", 28f, tinta))
            add(texto("Horario de la comunidad: $zona", 22f, muted))
            add(
                texto(
                    if (token.isEmpty())
                        "Presenta este QR en el lector del acceso."
                    else
                        "Escanea el QR o selecciona PIN/contraseña e ingresa tu token de 8 dígitos.",
                    26f,
                    muted
                )
            )
            if (hayAyuda || hayGps) add(
                texto(
                    buildList {
                        if (hayAyuda) add("Ayuda para ingresar")
                        if (hayGps) add("Cómo llegar")
                    }.joinToString(" · ") +
                        "\nEncuentra los enlaces en el mensaje adjunto.",
                    24f,
                    verde
                )
            )
        }
        // The bitmap size must be known before drawing, so each height below repeats the spacing
        // the drawing code adds later. A missing logo reserves 0; a logo always reserves 150,
        // whatever its scaled size.
        val logoHeight = if (logo == null) 0 else 150
        // The 48 covers the 24 px top offset where y starts plus 24 px under the header text.
        val headerHeight = logoHeight + encabezado.sumOf { it.height + 16 } + 48
        // The 32 is the 12 px added before the token blocks plus the 20 px added after them.
        val tokenHeight = if (bloquesToken.isEmpty()) 0 else 32 + bloquesToken.sumOf { it.height + 12 }
        val mainHeight = 720
        val bodyHeight = contentBlocks.sumOf { it.height + 24 }
        // Content starts 44 px below the header and the QR is followed by 24 px, so 170 − 68 = 102
        // px is left below the last block. The card ends 24 px above the bitmap edge.
        val alto = headerHeight + contenido.sumOf { it.height + 20 } + mainHeight + tokenHeight + bodyHeight + 170
        val bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(bitmap)
        lienzo.drawColor(Color.rgb(244, 249, 246))
        val pincel = Paint(Paint.ANTI_ALIAS_FLAG)
        pincel.shader = LinearGradient(
            0f, 0f, ancho.toFloat(), headerHeight.toFloat(),
            intArrayOf(Color.rgb(8, 64, 44), Color.rgb(30, 119, 78)),
            null,
            Shader.TileMode.CLAMP
        )
        lienzo.drawRect(0f, 0f, ancho.toFloat(), headerHeight.toFloat(), pincel)
        // The shader is cleared so that later fills use pincel.color instead of the gradient.
        pincel.shader = null
        var y = 24f

        // Dibuja el bloque en la posición actual y avanza y.
        fun dibujar(texto: StaticLayout, espacio: Int = 24) {
            lienzo.save()
            lienzo.translate(60f, y)
            texto.draw(lienzo)
            lienzo.restore()
            y += texto.height + espacio
        }

        if (logo != null) {
            // This fits the logo in a 270×120 box and keeps its aspect ratio. For example, a
            // 540×120 logo gives min(0.5, 1.0) = 0.5 and is drawn at 270×60.
            val escalaLogo = minOf(270f / logo.width, 120f / logo.height)
            val logoWidth = logo.width * escalaLogo
            val logoDestHeight = logo.height * escalaLogo
            pincel.color = Color.WHITE
            val izquierda = (ancho - logoWidth) / 2f
            lienzo.drawRoundRect(
                RectF(izquierda - 12f, y - 5f, izquierda + logoWidth + 12f, y + logoDestHeight + 5f),
                14f,
                14f,
                pincel
            )
            lienzo.drawBitmap(
                logo,
                null,
                RectF(izquierda, y, izquierda + logoWidth, y + logoDestHeight),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
            y += 150f
        }
        encabezado.forEach { dibujar(it, 16) }

        pincel.color = Color.WHITE
        // The white card starts 18 px under the header, and y starts 44 px under it, so content
        // sits 26 px inside the card's top edge.
        lienzo.drawRoundRect(RectF(24f, headerHeight + 18f, ancho - 24f, alto - 24f), 30f, 30f, pincel)
        y = headerHeight + 44f
        contenido.forEach { dibujar(it, 20) }
        val qrSize = 720f
        val izquierdaQr = (ancho - qrSize) / 2f
        // The QR is stretched to 720×720 whatever its source size, and centered at x = (1040 −
        // 720) / 2 = 160.
        lienzo.drawBitmap(qr, null, RectF(izquierdaQr, y, izquierdaQr + qrSize, y + qrSize), null)
        y += qrSize + 24f

        if (bloquesToken.isNotEmpty()) {
            pincel.color = Color.rgb(235, 246, 239)
            // The panel runs from 6 px above the 12 px lead-in to 10 px above the end of the 20 px
            // trailing gap.
            lienzo.drawRoundRect(
                RectF(48f, y - 6f, ancho - 48f, y + tokenHeight - 10f),
                22f,
                22f,
                pincel
            )
            y += 12f
            bloquesToken.forEach { dibujar(it, 12) }
            y += 20f
        }

        contentBlocks.forEach { dibujar(it) }
        return bitmap
    }

    private fun texto(
        valor: String,
        tamaño: Float,
        color: Int,
        negrita: Boolean = false
    ): StaticLayout {
        val pincel = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = tamaño
            typeface = if (negrita) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // The layout is centered within a fixed 920 px width, has no font padding, and adds 8 px
        // between lines. These are the heights the size calculation in imagen adds up.
        return StaticLayout.Builder.obtain(valor, 0, valor.length, pincel, 920)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setLineSpacing(8f, 1f)
            .build()
    }

    fun guardar(context: Context, imagen: Bitmap): Uri {
        // check throws IllegalStateException if the folder is neither present nor creatable. It
        // does the same below if PNG compression reports failure.
        val carpeta = File(context.cacheDir, "invitaciones_compartidas").apply {
            check(isDirectory || mkdirs())
        }
        // A random UUID gives each call a new file, so an earlier image that is still being shared
        // is not overwritten.
        val archivo = File(carpeta, "BelveRa-pase-${UUID.randomUUID()}.png")
        archivo.outputStream().use { salida ->
            check(imagen.compress(Bitmap.CompressFormat.PNG, 100, salida))
        }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to cover this cache folder.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.invitaciones",
            archivo
        )
    }

    fun whatsapp(context: Context, uri: Uri, texto: String) {
        val base = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, texto)
            // The Uri is also placed in ClipData so that the read-grant flag reaches the receiving
            // app for the stream.
            clipData = ClipData.newRawUri("Invitación BelveRa", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Both intents are copies of base, each aimed at one app package; they are tried in list
        // order.
        val intentNormal = Intent(base).setPackage("com.whatsapp")
        val intentBusiness = Intent(base).setPackage("com.whatsapp.w4b")

        listOf(intentNormal, intentBusiness).forEach { intent ->
            try {
                context.startActivity(intent)
                // After the first successful start the method returns, so the chooser below is
                // shown only if neither package is installed.
                return
            } catch (_: ActivityNotFoundException) {
                // Prueba la siguiente variante instalada de WhatsApp.
            }
        }
        context.startActivity(Intent.createChooser(base, "Compartir imagen de invitación"))
    }
}
