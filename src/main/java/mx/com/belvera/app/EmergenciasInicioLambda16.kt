package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/**
 * Forwards to montarPintar$lambda$16, with repo second and coto last. Swapping positions with
 * Lambda14's order would mismatch the target's parameters.
 */
internal class EmergenciasInicioLambda16(private val `$activity`: ComponentActivity, private val `$repo`: EmergenciasRepo, private val `$json`: JSONObject, private val `$enviando`: Ref.BooleanRef, private val `$bloque`: LinearLayout, private val `$usuario`: Usuario, private val `$prefs`: SharedPreferences, private val `$cfg`: ConexionMovil, private val `$coto`: Long) : Function0<Any?> {
    override fun invoke(): Any? {
        return EmergenciasInicio.`montarPintar$lambda$16`(this.`$activity`, this.`$repo`, this.`$json`, this.`$enviando`, this.`$bloque`, this.`$usuario`, this.`$prefs`, this.`$cfg`, this.`$coto`)
    }
}
