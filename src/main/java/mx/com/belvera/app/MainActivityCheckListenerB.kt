package mx.com.belvera.app

import android.content.SharedPreferences
import android.widget.CompoundButton
import java.time.LocalDate
import mx.com.belvera.shared.Coto

class MainActivityCheckListenerB(val set:Set<*>, val items:List<*>, val first:String, val activity:MainActivity, val second:String, val date:LocalDate, val avisos:PeriodoAvisos, val otherItems:List<*>, val value:Double, val otherSet:Set<*>, val preferences: SharedPreferences, val third:String, val map:Map<*, *>, val coto: Coto) : CompoundButton.OnCheckedChangeListener
{
  // The fields match MainActivityCheckListenerA, but each change goes to MainActivity.cambioB,
  // with the button and its new state appended last.
  override fun onCheckedChanged(button: CompoundButton, checked:Boolean) = MainActivity.cambioB( set, items, first, activity, second, date, avisos, otherItems, value, otherSet, preferences, third, map, coto, button, checked )
}
