/*
 * Forwards each click, with its stored gallery state and the clicked view, to
 * CatalogoActivity.fotoSiguiente.
 */
package mx.com.nornelia.publicidad

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class FotoSiguienteGaleria(
    @JvmField val current: Ref.IntRef,
    @JvmField val ids: List<String>,
    @JvmField val request: Ref.IntRef,
    @JvmField val title: TextView,
    @JvmField val image: ImageView,
    @JvmField val zoom: Ref.FloatRef,
    @JvmField val activity: CatalogoActivity,
    @JvmField val dialog: Dialog,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        CatalogoActivity.fotoSiguiente(current, ids, request, title, image, zoom, activity, dialog, view)
    }
}
