/*
 * When the spinner picks a different period, it reopens the caseta notices with the same date and
 * group and only the period changed.
 */
package mx.com.belvera.app

import java.time.LocalDate

class PeriodoAvisosListener(val periodo:PeriodoAvisos, val activity:MainActivity, val fecha:LocalDate, val grupo:String) : android.widget.AdapterView.OnItemSelectedListener
{
  override fun onItemSelected(parent:android.widget.AdapterView<*>?, view:android.view.View?, position:Int, id:Long)
  {
    // Choosing the period already shown does nothing, so only a real change reloads the notices.
    if( position != periodo.ordinal )
    {
      // The position is taken as the index into PeriodoAvisos.entries, so the spinner items must
      // be in the enum's order.
      activity.openCasetaNotices( null, fecha, PeriodoAvisos.entries[ position ], grupo )
    }
  }

  override fun onNothingSelected(parent:android.widget.AdapterView<*>?) {}
}
