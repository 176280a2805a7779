/*
 * Draws a QR-like pictogram on a 21×21 grid. onDraw sizes square modules so the grid fills 64% of
 * the view's shorter side, and it centers the grid. It stamps three finder patterns in the
 * corners, then fills the remaining cells from a fixed arithmetic rule. Every cell is painted by
 * dibujarModulo with the single green Paint.
 */
package mx.com.belvera.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** Pictograma QR dibujado sin imágenes externas. */
class IconoPaseQr(c: Context) : View(c) {
    private val pintura = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.green }

    init {
        contentDescription = "Código QR de pases temporales"
        // The view carries a description but is hidden from accessibility services, so this
        // description is not announced for the view itself.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val celdas = 21
        // Example: a 200×150 view gives 150 × 0.64 / 21 ≈ 4.57 px per module, which makes a 96 px
        // grid offset by 52 px in x and 27 px in y.
        val modulo = min(width, height) * 0.64f / celdas
        val inicioX = (width - modulo * celdas) / 2f
        val inicioY = (height - modulo * celdas) / 2f

        // Each finder is a 7×7 block made of a one-module outer ring and a 3×3 center, with a
        // blank ring between the two.
        fun localizador(x: Int, y: Int) {
            for (i in 0 until 7) for (j in 0 until 7) {
                val marco = i == 0 || i == 6 || j == 0 || j == 6
                val centro = i in 2..4 && j in 2..4
                if (marco || centro) dibujarModulo(canvas, inicioX, modulo, inicioY, x + i, y + j)
            }
        }

        localizador(0, 0)
        localizador(celdas - 7, 0)
        localizador(0, celdas - 7)

        // Patrón determinístico con densidad similar a un QR, sin depender de la hora.
        for (x in 0 until celdas) for (y in 0 until celdas) {
            // Skips the 8×8 corner zones that hold the finders plus a one-module gap. With 21
            // cells, x > 12 means columns 13..20.
            val reservado = (x < 8 && y < 8) || (x > celdas - 9 && y < 8) || (x < 8 && y > celdas - 9)
            // A cell is filled when (7x + 11y + xy) mod 5 is 0 or 1. For example, (8,0) gives 56
            // mod 5 = 1, so that cell is drawn.
            if (!reservado && ((x * 7 + y * 11 + x * y) % 5 < 2)) {
                dibujarModulo(canvas, inicioX, modulo, inicioY, x, y)
            }
        }
    }

    private fun dibujarModulo(
        canvas: Canvas,
        inicioX: Float,
        modulo: Float,
        inicioY: Float,
        x: Int,
        y: Int
    ) {
        canvas.drawRect(
            inicioX + x * modulo,
            inicioY + y * modulo,
            inicioX + (x + 1) * modulo,
            inicioY + (y + 1) * modulo,
            pintura
        )
    }
}
