package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.CompoundButton
import java.time.LocalDate
import mx.com.belvera.shared.Coto

class MarcarAvisoOculto(val leidos:Set<*>, val filas:List<*>, val id:String, val activity:MainActivity, val grupo:String, val fecha:LocalDate, val periodo:PeriodoAvisos, val mensajes:List<*>, val pedido:Double, val ocultos:Set<*>, val prefs: SharedPreferences, val llave:String, val fila:Map<*, *>, val coto: Coto) : CompoundButton.OnCheckedChangeListener
{
  // The fields match MarcarAvisoLeido, but each change goes to MainActivity.marcarOculto,
  // with the button and its new state appended last.
  override fun onCheckedChanged(button: CompoundButton, checked:Boolean) = MainActivity.marcarOculto( leidos, filas, id, activity, grupo, fecha, periodo, mensajes, pedido, ocultos, prefs, llave, fila, coto, button, checked )
}
