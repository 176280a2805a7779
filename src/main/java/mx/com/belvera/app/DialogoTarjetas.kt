/*
 * Builds AlertDialogs whose visible buttons get restyled as large rounded cards once the dialog's
 * window is attached. create hands the builder and the dialog to SeleccionDialogos.asociar, then
 * hooks the decor view's attach event. Styling is posted to run later, because the buttons only
 * exist after the dialog is set up.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

/**
 * Use it like a normal AlertDialog.Builder. The styling happens inside create, which show also
 * calls.
 */
class DialogoTarjetas(c: Context) : AlertDialog.Builder(c) {
    override fun create(): AlertDialog {
        val dialog = super.create()
        // Runs before the listener is added, with the dialog already built but not yet shown.
        SeleccionDialogos.asociar(this, dialog)
        // Runs on every attach, so a dialog shown again is restyled again.
        dialog.window?.decorView?.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Posting defers the work until after the current attach pass, when getButton
                    // returns the laid-out buttons.
                    v.post {
                        listOf(
                            AlertDialog.BUTTON_POSITIVE,
                            AlertDialog.BUTTON_NEGATIVE,
                            AlertDialog.BUTTON_NEUTRAL
                        ).forEach { tipo ->
                            val boton = dialog.getButton(tipo)
                                ?.takeIf { it.visibility == View.VISIBLE } ?: return@forEach
                            // Keeps the label's case as written, and lets long text wrap over up
                            // to three lines instead of being cut off.
                            boton.isAllCaps = false
                            boton.isSingleLine = false
                            boton.maxLines = 3
                            // Both the View and the TextView minimum heights are set, because each
                            // imposes its own floor of 52dp.
                            boton.minimumHeight = Ui.dp(boton.context, 52)
                            boton.minHeight = Ui.dp(boton.context, 52)
                            // Clearing the minimum widths lets narrow buttons shrink to fit their
                            // text.
                            boton.minimumWidth = 0
                            boton.minWidth = 0
                            boton.setPadding(
                                Ui.dp(boton.context, 12),
                                Ui.dp(boton.context, 8),
                                Ui.dp(boton.context, 12),
                                Ui.dp(boton.context, 8)
                            )
                            // Positive buttons get white text on a green fill. The others get
                            // green text on a pale green fill.
                            boton.setTextColor(
                                if (tipo == AlertDialog.BUTTON_POSITIVE) Color.WHITE
                                else Ui.green
                            )
                            // Setting the height to wrap content lets a three-line label grow the
                            // button past 52dp.
                            boton.layoutParams = boton.layoutParams.apply {
                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                            boton.requestLayout()
                            boton.background = Ui.shape(
                                if (tipo == AlertDialog.BUTTON_POSITIVE) Ui.green
                                else Color.rgb(235, 246, 238),
                                Ui.dp(boton.context, 12),
                                Ui.green
                            )
                            (boton.layoutParams as? ViewGroup.MarginLayoutParams)?.let { margenes ->
                                margenes.setMargins(
                                    Ui.dp(boton.context, 4),
                                    Ui.dp(boton.context, 6),
                                    Ui.dp(boton.context, 4),
                                    Ui.dp(boton.context, 6)
                                )
                                boton.layoutParams = margenes
                            }
                        }
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            }
        )
        return dialog
    }
}
