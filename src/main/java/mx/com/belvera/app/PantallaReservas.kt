package mx.com.belvera.app

import android.app.DatePickerDialog
import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.time.LocalDate
import java.time.ZoneId
import mx.com.belvera.app.Ui.item
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.HorariosReserva
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Usuario

/** Reservas de áreas comunes: elegir área, ver sus reservas, reservar un día para una casa y cancelar las propias. */
class PantallaReservas(
    private val activity: ComponentActivity,
    private val repo: CotoRepository,
    private val coto: Long,
    private val usuario: Usuario,
) {
    private val dialogo = Dialog(activity)
    private val lista = Ui.col(activity)
    private val botonArea = Ui.button(activity, "Elige un área", true) { elegirArea() }
    private var areas = emptyList<Area>()
    private var propiedades = emptyList<Propiedad>()
    private var area: Area? = null
    private var hoy = LocalDate.now()
    private val tarea = TareaPantalla(activity, dialogo, "Reservas")

    fun mostrar() {
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = Ui.col(activity).apply { setPadding(18, 18, 18, 18); setBackgroundColor(Ui.bg) }
        root.item(Ui.text(activity, "Reservar áreas comunes", 24f, Ui.dark, true), 0)
        root.item(botonArea)
        root.item(Ui.button(activity, "Reservar un día") { reservar() })
        root.item(Ui.button(activity, "Volver", true) { dialogo.dismiss() })
        root.addView(ScrollView(activity).also { it.addView(lista) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialogo.setContentView(root); dialogo.show(); dialogo.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        PantallaSegura.dialogo(dialogo)
        tarea("Consultando áreas…", {
            hoy = repo.hoy()
            Pair(repo.areas(coto), repo.propiedades(coto, usuario))
        }) { (a, p) ->
            areas = a; propiedades = p
            if (a.isEmpty()) lista.item(Ui.text(activity, "La comunidad no tiene áreas para reservar."))
            else { area = a.first(); lista.post { cargar() } }
        }
    }

    private fun elegirArea() {
        if (areas.isEmpty()) return
        DialogoTarjetas(activity).setTitle("Área común")
            .opcionesTarjetas(areas.map { it.nombre }.toTypedArray(), areas.indexOf(area)) { _, i -> area = areas[i]; cargar() }.show()
    }

    /** Reservas del área desde hoy hasta el último día que se puede reservar. */
    private fun cargar() {
        val a = area ?: return
        botonArea.text = "Área: ${a.nombre}"
        tarea("Consultando reservas…", { repo.reservas(coto, a.id, hoy, hoy.plusDays(a.diasAnticipacion + 1L)) }) { reservas ->
            lista.removeAllViews()
            lista.item(Ui.text(activity, "Se reserva el día completo, hasta ${a.diasAnticipacion} días adelante.", 15f, Ui.muted))
            if (reservas.isEmpty()) lista.item(Ui.text(activity, "No hay reservas en estas fechas."))
            reservas.forEach { r ->
                val tarjeta = Ui.card(activity)
                tarjeta.item(Ui.text(activity, r.fecha + if (r.porHoras) " · ${HorariosReserva.texto(r.inicio)} a ${HorariosReserva.texto(r.fin)}" else "", 20f, Ui.dark, true), 0)
                tarjeta.item(Ui.text(activity, "${r.cliente} · ${CotoRules.etiquetaEstado(r.estado)}"))
                if (r.idCliente == usuario.titular && r.estado in listOf("PENDIENTE", "CONFIRMADA")) tarjeta.item(Ui.button(activity, "Cancelar reserva", true) {
                    DialogoTarjetas(activity).setTitle("¿Cancelar la reserva del ${r.fecha}?").opcionesTarjetas(arrayOf("Cancelar reserva", "Volver")) { _, i ->
                        if (i == 0) tarea("Cancelando…", { repo.cancelar(coto, r, usuario.titular) }) { lista.post { cargar() } }
                    }.show()
                })
                lista.item(tarjeta)
            }
        }
    }

    private fun reservar() {
        val a = area ?: return
        if (propiedades.isEmpty()) { Toast.makeText(activity, "No tienes una casa activa para reservar.", Toast.LENGTH_LONG).show(); return }
        fun fecha(p: Propiedad) {
            val selector = DatePickerDialog(activity, { _, y, m, d ->
                val dia = LocalDate.of(y, m + 1, d).toString()
                tarea("Reservando…", { repo.reservar(coto, a.id, p, dia) }) { r ->
                    Toast.makeText(activity, if (r.nueva) "Reserva enviada: queda pendiente de confirmar." else "Ese día ya lo tenías reservado.", Toast.LENGTH_LONG).show()
                    lista.post { cargar() }
                }
            }, hoy.year, hoy.monthValue - 1, hoy.dayOfMonth)
            selector.datePicker.minDate = hoy.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            selector.datePicker.maxDate = hoy.plusDays(a.diasAnticipacion.toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            selector.show()
        }
        if (propiedades.size == 1) fecha(propiedades.single())
        else DialogoTarjetas(activity).setTitle("¿Para qué casa?")
            .opcionesTarjetas(propiedades.map { it.nombre }.toTypedArray()) { _, i -> fecha(propiedades[i]) }.show()
    }
}
