package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.CompoundButton
import java.time.LocalDate
import mx.com.belvera.shared.Coto

class MainActivityCheckListenerA(val set:Set<*>, val items:List<*>, val first:String, val activity:MainActivity, val second:String, val date:LocalDate, val avisos:PeriodoAvisos, val otherItems:List<*>, val value:Double, val otherSet:Set<*>, val preferences: SharedPreferences, val third:String, val map:Map<*, *>, val coto: Coto) : CompoundButton.OnCheckedChangeListener
{
  // Every check change, including one made with setChecked, goes to MainActivity.cambioA with the
  // captured arguments, then the button and its new state.
  override fun onCheckedChanged(button: CompoundButton, checked:Boolean) = MainActivity.cambioA( set, items, first, activity, second, date, avisos, otherItems, value, otherSet, preferences, third, map, coto, button, checked )
}
