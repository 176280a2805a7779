package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/**
 * Forwards to EmergenciasInicio.retirarAviso, with repo second and coto last. Swapping positions with
 * ConfirmarRetiroAviso's order would mismatch the target's parameters.
 */
internal class RetirarAviso(private val activity: ComponentActivity, private val repo: EmergenciasRepo, private val evento: JSONObject, private val enviando: Ref.BooleanRef, private val bloque: LinearLayout, private val usuario: Usuario, private val prefs: SharedPreferences, private val cfg: ConexionMovil, private val coto: Long) : Function0<Any?> {
    override fun invoke(): Any? {
        return EmergenciasInicio.retirarAviso(activity, repo, evento, enviando, bloque, usuario, prefs, cfg, coto)
    }
}
