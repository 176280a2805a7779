/*
 * Replaces a dialog builder's view with a scrollable column of card-style option buttons and marks
 * the current choice. Clicks act only after SeleccionDialogos.asociar has stored the built
 * AlertDialog in the panel's tag. The builder is therefore registered here and must be associated
 * after the dialog is created.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ScrollView

/** Muestra las opciones como tarjetas en una lista desplazable dentro del diálogo. */
fun AlertDialog.Builder.opcionesTarjetas(
    opciones: Array<String>,
    seleccion: Int = -1,
    elegir: (DialogInterface, Int) -> Unit
): AlertDialog.Builder {
    val contexto = context
    val panel = Ui.col(contexto).apply {
        setPadding(Ui.dp(contexto, 20), Ui.dp(contexto, 8), Ui.dp(contexto, 20), Ui.dp(contexto, 12))
    }
    val scroll = object : ScrollView(contexto) {
        override fun onMeasure(w: Int, h: Int) {
            // Caps the height at 55% of the screen, so 2000 px gives 1100 px, while AT_MOST lets
            // short lists stay shorter.
            val maxAltura = (resources.displayMetrics.heightPixels * 0.55f).toInt()
            val limitado = View.MeasureSpec.makeMeasureSpec(maxAltura, View.MeasureSpec.AT_MOST)
            super.onMeasure(w, limitado)
        }
    }.also { it.addView(panel) }
    opciones.forEachIndexed { indice, texto ->
        val seleccionado = indice == seleccion
        Ui.item(panel, Ui.button(contexto, (if (seleccionado) "✓  " else "") + texto, true) {}.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textSize = 17f
            minHeight = Ui.dp(contexto, 64)
            setPadding(Ui.dp(contexto, 16), Ui.dp(contexto, 14), Ui.dp(contexto, 16), Ui.dp(contexto, 14))
            setTextColor(if (seleccionado) Color.WHITE else Ui.green)
            background = Ui.shape(if (seleccionado) Ui.green else Color.rgb(235, 246, 238), Ui.dp(contexto, 14), Ui.green)
            isSelected = seleccionado
            contentDescription = texto + (if (seleccionado) ", seleccionado" else "")
            setOnClickListener {
                // Until the dialog is associated, the tag is not an AlertDialog and the click is
                // ignored; dismissing first closes the dialog before elegir runs.
                val dialog = panel.tag as? AlertDialog ?: return@setOnClickListener
                dialog.dismiss(); elegir(dialog, indice)
            }
        }, top = 10)
    }
    setView(scroll)
    SeleccionDialogos.registrar(this, panel)
    return this
}
