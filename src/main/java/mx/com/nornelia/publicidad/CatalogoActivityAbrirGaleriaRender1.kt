package mx.com.nornelia.publicidad

import android.app.Dialog
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cargarFoto(activity: CatalogoActivity,
                                ids: List<String>,
                                current: Ref.IntRef,
                                dialog: Dialog,
                                ticket: Int,
                                request: Ref.IntRef,
                                image: ImageView,
                                title: TextView) {
    // imagen completa de ids[current]
    val r = runCatching {
        // runCatching also turns a bad index or a network error into the failure branch below.
        withContext(Dispatchers.IO) { activity.api.imagen(ids[current.element], false) } }
    // si ya se cambio de foto o se cerro el dialog, ignorar
    if (!(dialog.isShowing && ticket == request.element)) return
    // decodeByteArray returns null for bytes it can't decode, which clears the image.
    r.onSuccess { datos -> image.setImageBitmap(BitmapFactory.decodeByteArray(datos, 0, datos.size)) }
    r.onFailure { title.text = "No se pudo cargar la foto. Cambia de foto para reintentar." }
}
