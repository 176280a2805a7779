package mx.com.belvera.app

import android.content.SharedPreferences
import java.time.LocalDate
import mx.com.belvera.shared.Coto

class CargarAvisosCaseta(val leidos:Set<*>, val activity:MainActivity, val ocultos:Set<*>, val prefs: SharedPreferences, val solicitud:String, val grupo:String, val llave:String, val fecha:LocalDate, val periodo:PeriodoAvisos, val opcionales:List<*>, val pedido:Double, val cuenta:Map<*, *>, val coto: Coto) : () -> Any?
{
  /**
   * Arguments captured at construction go to MainActivity.cargarAvisos on every invocation, in this
   * order.
   */
  override fun invoke() = MainActivity.cargarAvisos( leidos, activity, ocultos, prefs, solicitud, grupo, llave, fecha, periodo, opcionales, pedido, cuenta, coto )
}
