/*
 * Changes the name field's hint whenever a spinner item is picked, so the field asks for the kind
 * of name that option expects.
 */
package mx.com.belvera.app

import android.widget.EditText

class LoginItemSelectedListener(private val name: EditText) : android.widget.AdapterView.OnItemSelectedListener {
  override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
    // Position 0 and 1 have their own hints, and every position after them gets the employee hint.
    name.hint = when( position )
    {
      0 -> "Nombre o nombre fiscal"
      1 -> "Nombre del miembro"
      else -> "Nombre del empleado habilitado"
    }
  }

  override fun onNothingSelected(parent:android.widget.AdapterView<*>?) {}
}
