/*
 * Keeps the chosen panic hold time in private preferences and reads it back through
 * ConfiguracionSOS.segundos. When nothing is stored, that call gets
 * ConfiguracionSOS.PREDETERMINADO. elegir offers 2, 3 and 4 as cards, saves the pick, then calls
 * alCambiar.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.content.Context
import androidx.activity.ComponentActivity
import mx.com.belvera.shared.ConfiguracionSOS

/** How long the panic button must be held, chosen by the user (2, 3 or 4 seconds). */
object TiempoPanico {
    private fun prefs(c: Context) = c.getSharedPreferences("cotos_tiempo_panico", Context.MODE_PRIVATE)

    fun segundos(c: Context): Int = ConfiguracionSOS.segundos(prefs(c).getInt("segundos", ConfiguracionSOS.PREDETERMINADO))

    fun elegir(a: ComponentActivity, alCambiar: () -> Unit) {
        val opciones = listOf(2, 3, 4)
        DialogoTarjetas(a).setTitle("Tiempo para activar la alerta")
            .opcionesTarjetas(opciones.map { "$it segundos" }.toTypedArray(), opciones.indexOf(segundos(a))) { d, i ->
                prefs(a).edit().putInt("segundos", opciones[i]).apply()
                d.dismiss()
                // apply updates the in-memory preferences at once, so a segundos call inside
                // alCambiar already sees the new value.
                alCambiar()
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
