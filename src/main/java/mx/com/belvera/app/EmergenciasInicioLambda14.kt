package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/**
 * Forwards its captured values to montarPintar$lambda$14. The argument order must match that
 * method's parameters; enviando is a shared mutable flag.
 */
internal class EmergenciasInicioLambda14(private val `$activity`: ComponentActivity, private val `$coto`: Long, private val `$json`: JSONObject, private val `$enviando`: Ref.BooleanRef, private val `$bloque`: LinearLayout, private val `$usuario`: Usuario, private val `$prefs`: SharedPreferences, private val `$cfg`: ConexionMovil, private val `$repo`: EmergenciasRepo) : Function0<Any?> {
    override fun invoke(): Any? {
        return EmergenciasInicio.`montarPintar$lambda$14`(this.`$activity`, this.`$coto`, this.`$json`, this.`$enviando`, this.`$bloque`, this.`$usuario`, this.`$prefs`, this.`$cfg`, this.`$repo`)
    }
}
