package mx.com.belvera.app

import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity
import java.util.Timer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Click handler that forwards the view and captured values to montarPanel$lambda$12; the Timer
 * sits in a shared Ref holder.
 */
internal class EmergenciasInicioLambda12(private val `$list`: List<JSONObject>, private val `$activity`: ComponentActivity, private val `$ref`: Ref.ObjectRef<Timer>, private val `$button`: Button, private val `$panico`: BotonPanico) : View.OnClickListener {
    override fun onClick(v: View?) {
        EmergenciasInicio.`montarPanel$lambda$12`(this.`$list`, this.`$activity`, this.`$ref`, this.`$button`, this.`$panico`, v)
    }
}
