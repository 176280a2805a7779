package mx.com.belvera.app

import android.widget.EditText
import org.json.JSONObject

/**
 * horas must be non-null; a null throws before the request body is built, so nothing is sent.
 */
internal fun enviarPublicacion(
    repo: EmergenciasRepo,
    id: String,
    titulo: EditText,
    detalle: EditText,
    horas: Int?,
) = repo.call(
    "publicar",
    JSONObject()
        .put("id", id)
        .put("titulo", titulo.text.toString().trim())
        .put("detalle", detalle.text.toString().trim())
        .put("horas", horas!!),
)
