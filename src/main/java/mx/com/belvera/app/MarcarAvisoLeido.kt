package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.CompoundButton
import java.time.LocalDate
import mx.com.belvera.shared.Coto

class MarcarAvisoLeido(val leidos:Set<*>, val filas:List<*>, val id:String, val activity:MainActivity, val grupo:String, val fecha:LocalDate, val periodo:PeriodoAvisos, val titulos:List<*>, val pedido:Double, val ocultos:Set<*>, val prefs: SharedPreferences, val llave:String, val fila:Map<*, *>, val coto: Coto) : CompoundButton.OnCheckedChangeListener
{
  // Every check change, including one made with setChecked, goes to MainActivity.marcarLeido with the
  // captured arguments, then the button and its new state.
  override fun onCheckedChanged(button: CompoundButton, checked:Boolean) = MainActivity.marcarLeido( leidos, filas, id, activity, grupo, fecha, periodo, titulos, pedido, ocultos, prefs, llave, fila, coto, button, checked )
}
