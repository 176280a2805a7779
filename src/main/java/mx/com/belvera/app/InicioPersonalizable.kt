/*
 * Builds a Home panel of access entries that shows either a one-column list or cards three per
 * row, and that can be reordered by long-press drag and drop. The mode and the order are stored in
 * SharedPreferences under keys prefixed by clave and are loaded at construction. crear must run
 * first because it creates panel; dibujar then refills panel from orden after every mode change or
 * drop. Each card comes from tarjeta, which also wires the card's click action, its drag start and
 * its drop handling.
 */
package mx.com.belvera.app

import android.content.ClipData
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import mx.com.belvera.shared.OrdenMenuCoto as OrdenInicio

/**
 * Componente visual de Inicio: alterna entre una lista de un carril y tarjetas compactas,
 * permite reordenar arrastrando cualquier acceso y guarda el modo y el orden por clave.
 */
class InicioPersonalizable(
    private val c: Context,
    private val clave: String,
    private val entradas: List<AccesoInicio>
) {
    private val prefs = c.getSharedPreferences("belvera_inicio", Context.MODE_PRIVATE)
    /**
     * Card mode is the default when nothing is stored for this clave.
     */
    private var tarjetas = prefs.getBoolean("$clave:tarjetas", true)
    /**
     * The stored order is a comma-separated id list, split and passed to normalizar together with
     * the current entry ids. When nothing is saved, the split starts from an empty string.
     */
    private var orden = OrdenInicio.normalizar(
        (prefs.getString("$clave:orden", "") ?: "").split(','),
        entradas.map { it.id }
    )
    /**
     * panel is assigned only in crear, so calling dibujar before crear throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var panel: LinearLayout

    fun crear(): LinearLayout {
        val raiz = Ui.col(c)
        val modo = Ui.row(c)
        // The click handlers start empty and are replaced below, once modo exists for them to
        // call.
        val lista = Ui.button(c, "Lista", !tarjetas) {}
        val tarjetasBtn = Ui.button(c, "Tarjetas", tarjetas) {}
        // pintar enables both buttons and marks the active mode with a filled green background and
        // white text.
        fun pintar() {
            lista.isEnabled = true
            tarjetasBtn.isEnabled = true
            lista.background = Ui.shape(if (!tarjetas) Ui.green else Color.WHITE, Ui.dp(c, 13))
            lista.setTextColor(if (!tarjetas) Color.WHITE else Ui.green)
            tarjetasBtn.background = Ui.shape(if (tarjetas) Ui.green else Color.WHITE, Ui.dp(c, 13))
            tarjetasBtn.setTextColor(if (tarjetas) Color.WHITE else Ui.green)
        }
        // modo saves the choice, rebuilds the panel in the new layout and restyles the buttons;
        // orden is left unchanged.
        fun modo(valor: Boolean) {
            tarjetas = valor
            prefs.edit().putBoolean("$clave:tarjetas", valor).apply()
            dibujar()
            pintar()
        }
        lista.setOnClickListener { modo(false) }
        tarjetasBtn.setOnClickListener { modo(true) }
        lista.isEnabled = tarjetas
        tarjetasBtn.isEnabled = !tarjetas
        modo.addView(lista, LinearLayout.LayoutParams(0, Ui.dp(c, 48), 1f))
        modo.addView(tarjetasBtn, LinearLayout.LayoutParams(0, Ui.dp(c, 48), 1f).apply { leftMargin = Ui.dp(c, 8) })
        raiz.addView(modo)

        raiz.addView(Ui.text(c, "Mantén pulsado un acceso y arrástralo para ordenar.", 12f, Ui.muted).apply {
            setPadding(0, Ui.dp(c, 10), 0, Ui.dp(c, 8))
        })
        panel = Ui.col(c)
        raiz.addView(panel)
        dibujar()
        pintar()
        return raiz
    }

    private fun dibujar() {
        panel.removeAllViews()
        // Ids in orden with no matching entry are dropped, and entries whose id is absent from
        // orden are not shown.
        val ordenados = orden.mapNotNull { id -> entradas.firstOrNull { it.id == id } }
        if (tarjetas) {
            ordenados.chunked(3).forEach { fila ->
                val linea = Ui.row(c).apply { gravity = Gravity.TOP }
                fila.forEach { acceso ->
                    linea.addView(tarjeta(acceso), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(Ui.dp(c, 3), Ui.dp(c, 5), Ui.dp(c, 3), Ui.dp(c, 5))
                    })
                }
                // For example, 7 entries give rows of 3, 3 and 1; the last row is padded with two
                // Spaces so its card keeps a third of the width.
                repeat(3 - fila.size) { linea.addView(Space(c), LinearLayout.LayoutParams(0, 1, 1f)) }
                panel.addView(linea)
            }
        } else {
            ordenados.forEach { acceso ->
                panel.addView(tarjeta(acceso), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(c, 8) })
            }
        }
    }

    /**
     * The card's shape is read from tarjetas when the card is built, so dibujar has to rebuild
     * every card after a mode change.
     */
    private fun tarjeta(acceso: AccesoInicio): LinearLayout =
        (if (tarjetas) Ui.col(c).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(c, 6), Ui.dp(c, 14), Ui.dp(c, 6), Ui.dp(c, 12))
            minimumHeight = Ui.dp(c, 148)
        } else Ui.row(c).apply {
            setPadding(Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16))
            minimumHeight = Ui.dp(c, 88)
        }).apply {
            background = Ui.shape(Color.WHITE, Ui.dp(c, 18), Ui.line)
            isClickable = true
            isFocusable = true
            contentDescription = acceso.titulo
            setOnClickListener { acceso.accion() }
            // The entry with id "pases" gets the drawn QR icon, and every other entry shows its
            // emoji as text.
            val icono = if (acceso.id == "pases") IconoPaseQr(c) else
                Ui.text(c, acceso.emoji, if (tarjetas) 30f else 28f, Ui.green, true).apply { gravity = Gravity.CENTER }
            icono.background = Ui.shape(Color.rgb(232, 244, 235), Ui.dp(c, 30))
            addView(icono, LinearLayout.LayoutParams(Ui.dp(c, 54), Ui.dp(c, 54)))
            addView(Ui.col(c).also { texto ->
                texto.addView(Ui.text(c, acceso.titulo, if (tarjetas) 14f else 18f, Ui.ink, true).apply {
                    gravity = if (tarjetas) Gravity.CENTER else Gravity.START
                    maxLines = 3
                })
                if (!tarjetas) {
                    texto.addView(Ui.text(c, acceso.descripcion, 13f, Ui.muted).apply { maxLines = 2; setPadding(0, Ui.dp(c, 5), 0, 0) })
                }
            }, if (tarjetas) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(c, 10) }
            else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(c, 14) })
            // A long press starts a drag that carries the entry id both as clip text and as local
            // state; the drop handler reads the local state.
            setOnLongClickListener { vista ->
                vista.startDragAndDrop(ClipData.newPlainText("belvera-acceso", acceso.id), View.DragShadowBuilder(vista), acceso.id, 0)
                true
            }
            setOnDragListener { vista, evento ->
                val arrastrado = evento.localState as? String
                when (evento.action) {
                    // A card accepts the drag only if the local state is an id present in orden;
                    // returning false here means the card gets no further events for that drag.
                    DragEvent.ACTION_DRAG_STARTED -> arrastrado in orden
                    DragEvent.ACTION_DRAG_LOCATION -> {
                        // Desplaza el ScrollView contenedor cuando el arrastre se acerca a sus bordes.
                        var padre = vista.parent
                        // Walks up the parents to the nearest ScrollView; if there is none,
                        // nothing scrolls.
                        while (padre != null && padre !is ScrollView) padre = padre.parent
                        if (padre != null) {
                            val localizacionVista = IntArray(2)
                            vista.getLocationOnScreen(localizacionVista)
                            val coorPadre = Rect()
                            (padre as ScrollView).getGlobalVisibleRect(coorPadre)
                            val limiteSuperior = Ui.dp(c, 65)
                            val limiteInferior = coorPadre.bottom - Ui.dp(c, 65)
                            // The drag y is relative to the card, so it is added to the card's
                            // screen top. For example, a card at 900 with y 40 gives 940.
                            val yAbsoluto = localizacionVista[1] + evento.y
                            // Within 65 dp of the visible top or bottom edge, each location event
                            // scrolls 24 dp toward that edge.
                            if (yAbsoluto < coorPadre.top + limiteSuperior) padre.smoothScrollBy(0, -Ui.dp(c, 24))
                            else if (yAbsoluto > limiteInferior) padre.smoothScrollBy(0, Ui.dp(c, 24))
                        }
                        true
                    }
                    DragEvent.ACTION_DROP -> {
                        if (arrastrado != null) {
                            // mover receives the dragged id and the id of the card it was dropped
                            // on, and its result becomes the new order, saved as a comma-joined
                            // string.
                            orden = OrdenInicio.mover(orden, arrastrado, acceso.id)
                            prefs.edit().putString("$clave:orden", orden.joinToString(",")).apply()
                            // Posting defers removing the panel's views until after this drag
                            // callback returns.
                            panel.post { dibujar() }
                        }
                        true
                    }
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        // The card under the drag dims unless it is the dragged card itself; ENDED
                        // and EXITED restore full opacity.
                        if (arrastrado != acceso.id) vista.alpha = 0.6f
                        true
                    }
                    DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED -> { vista.alpha = 1f; true }
                    else -> true
                }
            }
        }
}
