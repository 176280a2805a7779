/*
 * Keeps a dialog-mode Spinner's adapter and selection, but on click shows the options as cards and
 * applies the chosen index through setSelection.
 */
package mx.com.belvera.app

import android.content.Context
import android.graphics.Color
import android.widget.Spinner

/**
 * Conserva la API de [Spinner], pero muestra las opciones en un
 * [DialogoTarjetas].
 */
class SelectorTarjetas(c: Context) : Spinner(c, MODE_DIALOG) {
    init {
        minimumHeight = Ui.dp(c, 54)
        setPadding(Ui.dp(c,12), Ui.dp(c,6), Ui.dp(c,28), Ui.dp(c,6))
        background = Ui.shape(Color.WHITE, Ui.dp(c,12), Ui.green)
    }

    override fun performClick(): Boolean {
        // Returns true even when there is no adapter, the spinner is disabled or the list is
        // empty, so the click counts as handled without showing anything.
        val opciones = adapter ?: return true
        if (!isEnabled || opciones.count == 0) return true
        DialogoTarjetas(context)
            .setTitle(prompt ?: contentDescription ?: "Selecciona una opción")
            .opcionesTarjetas(Array(opciones.count) { opciones.getItem(it).toString() }, selectedItemPosition, { _, indice ->
                setSelection(indice)
            })
            .setNegativeButton("Volver", null)
            .show()
        return true
    }
}
