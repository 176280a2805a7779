/*
 * Sends the selected pair's first string to the callback on every selection except the first one.
 */
package mx.com.nornelia.publicidad

import android.view.View
import android.widget.AdapterView

class CambioOpcion internal constructor(
    private val cambio: (String) -> Unit,
    private val items: List<Pair<String, String>>,
) : AdapterView.OnItemSelectedListener {
    var first = true
    override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
        if (first) { first = false; return }   // ignora el disparo inicial al montar
        // Position indexes items directly, so items must follow the adapter's order and size.
        cambio(items[position].first)
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
