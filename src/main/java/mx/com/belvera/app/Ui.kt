/*
 * Builds the app's views in code with a fixed colour palette, rounded backgrounds and dp-based
 * sizes. Layouts come from col, row and card, and children are added with item, which gives each
 * one full width and a top margin.
 */
package mx.com.belvera.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

object Ui {
    val green = Color.rgb(15, 125, 68)
    val dark = Color.rgb(5, 73, 48)
    val ink = Color.rgb(25, 51, 39)
    val muted = Color.rgb(103, 120, 110)
    val bg = Color.rgb(244, 248, 244)
    val line = Color.rgb(223, 233, 224)

    /**
     * Multiplies by screen density and truncates, e.g. 16 dp at density 2.75 gives 44 px.
     */
    fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density).toInt()

    /**
     * The border is a 2-pixel stroke, not dp; a null border draws no stroke.
     */
    fun shape(color: Int, radius: Float = 18f, border: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            border?.let { setStroke(2, it) }
        }
    }

    /**
     * Int overload that converts the radius to float and delegates.
     */
    fun shape(color: Int, radius: Int, border: Int? = null) = shape(color, radius.toFloat(), border)

    fun col(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
    fun row(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun text(c: Context, s: String, size: Float = 16f, color: Int = ink, bold: Boolean = false): TextView {
        return TextView(c).apply {
            text = s
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            // Bold uses the medium sans-serif face rather than a bold style; line spacing adds 3
            // dp between lines.
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(dp(c, 3).toFloat(), 1f)
        }
    }

    /**
     * Single-line field; numeric switches to the number keyboard, and autofill is turned off for
     * the field and its descendants.
     */
    fun input(c: Context, hint: String, numeric: Boolean = false) = EditText(c).apply {
        this.hint = hint
        textSize = 17f
        setTextColor(ink)
        setHintTextColor(muted)
        setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12))
        background = shape(Color.WHITE, dp(c, 12).toFloat(), line)
        minHeight = dp(c, 54)
        setSingleLine(true)
        inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    /**
     * Primary buttons are green with white text; secondary buttons are white with a border and
     * green text. Labels wrap to at most four lines, minimum widths are zeroed so short labels
     * stay narrow, and clearing stateListAnimator removes the press elevation animation.
     */
    fun button(
        c: Context,
        s: String,
        secondary: Boolean = false,
        action: () -> Unit
    ) = Button(c).apply {
        text = s
        isAllCaps = false
        textSize = 16f
        isSingleLine = false
        maxLines = 4
        minimumWidth = 0
        minWidth = 0
        includeFontPadding = true
        setTextColor(if (secondary) green else Color.WHITE)
        background = shape(if (secondary) Color.WHITE else green, dp(c, 14).toFloat(), if (secondary) line else null)
        minHeight = dp(c, 54)
        setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8))
        stateListAnimator = null
        setOnClickListener { action() }
    }

    /**
     * top is in dp and the width always fills the parent.
     */
    fun LinearLayout.item(v: View, top: Int = 12, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
            topMargin = dp(context, top)
        })
    }

    /**
     * The extension above and this function share one JVM signature, so this one gets a separate
     * JVM name.
     */
    @JvmName("itemEn")
    fun item(parent: LinearLayout, v: View, top: Int = 12, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        parent.item(v, top, height)

    /**
     * Vertical column with a white bordered background and 20 dp padding on every side.
     */
    fun card(c: Context) = col(c).apply {
        background = shape(Color.WHITE, dp(c, 20).toFloat(), line)
        setPadding(dp(c, 20), dp(c, 20), dp(c, 20), dp(c, 20))
    }
}
