/*
 * Shows an in-app help manual read from a JSON array asset whose entries each have a "titulo" and
 * a "texto", one card per entry inside a scroll view. The local cargar function rebuilds the whole
 * list from the parsed array. The search box's text watcher calls it on every change, and it is
 * also called once after setup so the full list appears on opening. Below the list, one button
 * passes the "MANUAL" tag to EstrellaDocumentos.abrir and the other closes the screen.
 */
package mx.com.belvera.app

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import java.text.Normalizer
import org.json.JSONArray

/**Manual de usuario dentro de la app, con búsqueda de temas sin salir de BelveRa.
 * El contenido vive en el asset manual_belvera.json.*/
class ManualCotoActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val root = Ui.col(ctx).apply {
            setBackgroundColor(Ui.bg); setPadding(18, 16, 18, 12)
        }
        setContentView(root)
        PantallaSegura.aplicar(window, root)

        Ui.item(root, Ui.text(ctx, "Manual de BelveRa", 24f, Ui.dark, true), 0)
        val buscar = Ui.input(ctx, "Buscar un tema…")
        Ui.item(root, buscar, 10)

        val lista = Ui.col(ctx)
        val scroll = ScrollView(ctx).apply { addView(lista) }
        // A height of 0 with weight 1 gives the scroll only the space left over, so the buttons
        // added after it stay visible at the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // The asset is read and parsed once, on the UI thread. A missing file or malformed JSON
        // throws here and onCreate does not complete.
        val json = JSONArray(assets.open("manual_belvera.json").bufferedReader().use { it.readText() })

        // NFD splits accented letters into a base letter plus combining marks, \p{M}+ removes the
        // marks, and the result is lowercased, so "Cómo" and "COMO" both become "como".
        fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()

        fun cargar() {
            // A blank or whitespace-only query normalizes to "" and matches every entry.
            val q = norm(buscar.text.toString().trim())
            lista.removeAllViews()
            var encontrados = 0
            for (i in 0 until json.length()) {
                // Each entry must carry string "titulo" and "texto". getString throws
                // JSONException otherwise, even while typing.
                val o = json.getJSONObject(i)
                // Se busca en título + texto, normalizado sin acentos.
                if (q.isNotEmpty() &&
                    !norm(o.getString("titulo") + " " + o.getString("texto")).contains(q)) continue
                encontrados++
                val card = Ui.card(ctx)
                Ui.item(card, Ui.text(ctx, o.getString("titulo"), 19f, Ui.dark, true))
                Ui.item(card, Ui.text(ctx, o.getString("texto"), 16f).apply {
                    setTextIsSelectable(true) }, 8)
                Ui.item(lista, card, 10)
            }
            // Shown when a non-empty query matches nothing, and also when the asset array is
            // empty.
            if (encontrados == 0)
                Ui.item(lista, Ui.text(ctx, "No se encontraron temas. Prueba otra palabra."))
        }

        buscar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            // Each keystroke rescans and rebuilds every card, so the cost grows with the number of
            // entries.
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) = cargar()
        })
        cargar()

        Ui.item(root, Ui.button(ctx, "✦ Preguntar cómo usar BelveRa") {
            // When abrir is null, the tap does nothing.
            EstrellaDocumentos.abrir?.invoke(this, "MANUAL")
        }, 10)

        Ui.item(root, Ui.button(ctx, "Volver", true) { finish() }, 8)
    }
}
