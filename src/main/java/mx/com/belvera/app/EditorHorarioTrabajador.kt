/*
 * Builds an editor for a worker's access schedule: a checkbox to inherit the administration
 * schedule, seven day checkboxes and "from"/"to" time fields. The days are held as a bitmask where
 * Monday is bit 0 and Sunday bit 6. The constructor fills the controls from the worker's own
 * schedule, or from the admin one when the worker has none. Reading `valor()` later turns the
 * controls back into a schedule, or null while inheriting.
 */
package mx.com.belvera.app

import android.content.Context
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.LinearLayout

class EditorHorarioTrabajador(c: Context, private val admin: HorarioTrabajador, actual: HorarioTrabajador?) : LinearLayout(c) {
    private val heredar = CheckBox(c).apply { text = "Usar horario de administración"; textSize = 17f }
    private val dias = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom").map { label -> CheckBox(c).apply { text = label; textSize = 16f; setPadding(8, 12, 8, 12) } }
    private val inicio = Ui.input(c, "Desde · HH:mm")
    private val fin = Ui.input(c, "Hasta · HH:mm")

    init {
        orientation = VERTICAL
        with(Ui) {
            item(Ui.text(c, "Días y horario de acceso", 20f, Ui.dark, true))
            item(Ui.text(c, "Predeterminado: $admin. Puedes elegir tus días y entrada; sólo se limita la hora hasta.", 16f))
            item(heredar)
            item(GridLayout(c).apply { columnCount = 4; dias.forEach(::addView) })
            item(Ui.text(c, "Desde", 16f))
            item(inicio)
            item(Ui.text(c, "Hasta", 16f))
            item(fin)
            item(Ui.text(c, "Formato 24 horas. Una hora final menor continúa al día siguiente. Sin días marcados no hay entrada.", 14f))
        }
        val valor = actual ?: admin
        // Bit test per box: with dias = 5 (binary 101), only "Lun" and "Mié" end up checked.
        dias.forEachIndexed { index, box -> box.isChecked = valor.dias and (1 shl index) != 0 }
        inicio.setText(HorarioTrabajador.hora(valor.inicio)); fin.setText(HorarioTrabajador.hora(valor.fin))
        heredar.setOnCheckedChangeListener { _, heredada ->
            dias.forEach { it.isEnabled = !heredada }; inicio.isEnabled = !heredada; fin.isEnabled = !heredada
        }
        // Set after the listener is attached, so inheriting triggers it and disables the day and
        // time controls from the start.
        heredar.isChecked = actual == null
    }

    /**
     * Throws, from `validar` or from `require`, when the entered schedule is rejected; callers
     * must catch that to show the message.
     */
    fun valor(): HorarioTrabajador? {
        if (heredar.isChecked) return null
        // The bits never overlap, so the sum equals a bitwise OR: "Lun" plus "Vie" gives 1 + 16 =
        // 17.
        val sumaDias = dias.mapIndexed { i, c -> if (c.isChecked) 1 shl i else 0 }.sum()
        val trabajador = HorarioTrabajador(sumaDias, HorarioTrabajador.minutos(inicio.text.toString()), HorarioTrabajador.minutos(fin.text.toString()))
        trabajador.validar()
        // Only the end time is checked against the admin schedule; the days and start time may
        // differ freely.
        require(admin.respetaHoraFinal(trabajador)) {
            "La hora hasta no puede superar el cierre de administración: ${HorarioTrabajador.hora(admin.fin)}"
        }
        return trabajador
    }
}
