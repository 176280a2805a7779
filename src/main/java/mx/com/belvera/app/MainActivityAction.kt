package mx.com.belvera.app

import android.content.SharedPreferences
import java.time.LocalDate
import mx.com.belvera.shared.Coto

class MainActivityAction(val set:Set<*>, val activity:MainActivity, val otherSet:Set<*>, val preferences: SharedPreferences, val first:String, val second:String, val third:String, val date:LocalDate, val avisos:PeriodoAvisos, val items:List<*>, val value:Double, val map:Map<*, *>, val coto: Coto) : () -> Any?
{
  /**
   * Arguments captured at construction go to MainActivity.accion on every invocation, in this
   * order.
   */
  override fun invoke() = MainActivity.accion( set, activity, otherSet, preferences, first, second, third, date, avisos, items, value, map, coto )
}
