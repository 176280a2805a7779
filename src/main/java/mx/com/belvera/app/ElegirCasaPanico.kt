package mx.com.belvera.app

import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity
import java.util.Timer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Click handler that forwards the view and its values to EmergenciasInicio.elegirCasa; the Timer
 * sits in a shared Ref holder.
 */
internal class ElegirCasaPanico(private val casas: List<JSONObject>, private val activity: ComponentActivity, private val temporizador: Ref.ObjectRef<Timer>, private val casaBoton: Button, private val panico: BotonPanico) : View.OnClickListener {
    override fun onClick(v: View?) {
        EmergenciasInicio.elegirCasa(casas, activity, temporizador, casaBoton, panico, v)
    }
}
