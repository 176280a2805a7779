/*
 * Models a weekly schedule as a 7-bit day mask plus start and end minutes, where an end before the
 * start means the shift runs past midnight. semana expands the schedule into a minute-by-minute
 * week, which contiene compares. validar guards each expansion, and companion helpers classify
 * member types and convert HH:mm text.
 */
package mx.com.belvera.app

import java.util.Locale

import mx.com.belvera.shared.HorarioMiembro

/**
 * Bit d of dias is day d, with bit 0 as Monday following toString's order.
 */
data class HorarioTrabajador(val dias:Int, val inicio:Int, val fin:Int) {
    fun validar() {
        // Only fin may be 1440 (24:00), and equal values are rejected as a zero-length shift.
        require(dias in 0..127 && inicio in 0..1439 && fin in 0..1440 && inicio != fin) {
            "Selecciona días y un horario válido. 24:00 sólo puede ser la hora final."
        }
    }
    fun semana(): BooleanArray {
        validar()
        val horas=BooleanArray(7*1440)
        for (d in 0..6) if (dias and (1 shl d) != 0) {
            // For example, 22:00 to 06:00 gives 1440-1320+360 = 480 minutes.
            val duracion=if (fin>inicio) fin-inicio else 1440-inicio+fin
            // The modulo wraps Sunday's overnight minutes into Monday's start.
            repeat(duracion) { i -> horas[(d*1440+inicio+i)%horas.size]=true }
        }
        return horas
    }

    /**
     * For example, inicio 1320 with fin 360 gives 1800.
     */
    val finDelTurno get() = fin + if (fin < inicio) 1440 else 0

    fun respetaHoraFinal(otro: HorarioTrabajador): Boolean {
        validar()
        otro.validar()
        // Note that fin is passed before inicio, and any exception yields false.
        return runCatching { HorarioMiembro.validar(otro.dias, otro.inicio, otro.fin, fin, inicio) }.isSuccess
    }

    fun contiene(otro: HorarioTrabajador): Boolean {
        val actual=semana()
        return otro.semana().withIndex().all { (minuto,requerido)->!requerido || actual[minuto] }
    }

    override fun toString(): String {
        val semana=arrayOf("Lun","Mar","Mié","Jue","Vie","Sáb","Dom")
        val texto=semana.filterIndexed { i,_->dias shr i and 1 == 1 }.joinToString(", ")
        return "$texto · ${hora(inicio)} a ${hora(fin)}${if(fin<inicio)" (día siguiente)" else ""}"
    }
    companion object {
        fun requiereHorario(tipo: String) = trabajador(tipo) || tipo == "FAMILIA_EXTERNA"
        fun trabajador(tipo: String) = tipo in setOf("TRABAJADORES", "TRABAJADOR_TEMPORAL", "EMPLEADO", "EMPLEADOS")
        fun hora(minutos:Int)=String.format(Locale.ROOT,"%02d:%02d",minutos/60,minutos%60)
        /**
         * "24:00" gives 1440, while "24:30" and non-numbers (read as -1) fail.
         */
        fun minutos(hora:String):Int { val p=hora.trim().split(':'); require(p.size==2){"Escribe la hora como HH:mm."}; val h=p[0].toIntOrNull()?:-1; val m=p[1].toIntOrNull()?:-1; require(h in 0..24 && m in 0..59 && (h<24||m==0)){"Hora inválida. Usa HH:mm."}; return h*60+m }
    }
}
