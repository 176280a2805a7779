package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/**
 * Forwards its values to EmergenciasInicio.confirmarRetiroAviso. The argument order must match that
 * method's parameters; enviando is a shared mutable flag.
 */
internal class ConfirmarRetiroAviso(private val activity: ComponentActivity, private val coto: Long, private val evento: JSONObject, private val enviando: Ref.BooleanRef, private val bloque: LinearLayout, private val usuario: Usuario, private val prefs: SharedPreferences, private val cfg: ConexionMovil, private val repo: EmergenciasRepo) : Function0<Any?> {
    override fun invoke(): Any? {
        return EmergenciasInicio.confirmarRetiroAviso(activity, coto, evento, enviando, bloque, usuario, prefs, cfg, repo)
    }
}
