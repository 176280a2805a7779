/*
 * Checks CotoRepository's day reservations against two sources, the in-memory DemoSql and the
 * shared test database, using one common routine. The routine books a day three days ahead and
 * books it again to see that the repeat is recognised. It reads the reservation back, sees a day
 * held by another house refused, and cancels twice. The database test seeds its own community 701
 * with two houses and one area, and deletes the community row afterwards.
 */
package mx.com.belvera.app

import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Usuario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReservasTest {
    /** Reserve a free day, find it again, see the same day taken by another house refused, cancel it once. */
    private fun reservarYCancelar(repo: CotoRepository, coto: Long, area: Long, p: Propiedad, ocupado: String) {
        // Three days ahead is inside both areas' 30-day window and is never the occupied day,
        // which both callers pass as today plus two.
        val dia = repo.hoy().plusDays(3)
        val nueva = repo.reservar(coto, area, p, dia.toString())
        assertEquals(true, nueva.nueva)
        // A repeat booking of the same day by the same house returns the existing reservation,
        // equal in every field except nueva, which turns false.
        assertEquals(nueva.copy(nueva = false), repo.reservar(coto, area, p, dia.toString()))
        // The range from dia to the next day must yield exactly one row, the one just made.
        val mia = repo.reservas(coto, area, dia, dia.plusDays(1)).single()
        assertEquals(listOf(nueva.id, "PENDIENTE", p.cliente), listOf(mia.id, mia.estado, mia.idCliente))
        // Callers pass a day another house already holds, and the refusal's message is compared
        // word for word.
        assertEquals("Ese día ya está reservado.", assertThrows(IllegalArgumentException::class.java) { repo.reservar(coto, area, p, ocupado) }.message)
        repo.cancelar(coto, mia, p.cliente)
        // After cancelling, the row is still listed with estado CANCELADA instead of being
        // removed, so single() still finds it.
        val cancelada = repo.reservas(coto, area, dia, dia.plusDays(1)).single()
        assertEquals("CANCELADA", cancelada.estado)
        // Cancelling the same reservation a second time is refused.
        assertThrows(IllegalArgumentException::class.java) { repo.cancelar(coto, mia, p.cliente) }
    }

    @Test
    fun demoReservaYCancela() {
        val repo = CotoRepository(DemoSql())
        // The demo data must contain this area with a 30-day window, or the booking three days
        // ahead could fall outside it.
        val area = repo.areas(1).first { it.nombre == "Terraza y jardín" }
        assertEquals(30, area.diasAnticipacion)
        val casa = repo.propiedades(1, Usuario(1, "Mariana López")).single()
        reservarYCancelar(repo, 1, area.id, casa, repo.hoy().plusDays(2).toString())
    }

    @Test
    fun baseReservaCancelaYRechazaDiasPasados() {
        val db = BaseDePrueba.sql()
        // Deletes run before inserts, so rows left by an earlier run with the same fixed ids (701,
        // 7001-7002, 7101-7102, 7201) don't collide.
        listOf("DELETE FROM cotos_reservas_areas WHERE idcoto=701", "DELETE FROM cotos_areas_comunes WHERE idcoto=701",
            "DELETE FROM cotos_propiedades WHERE idcoto=701", "DELETE FROM generales WHERE id=701", "DELETE FROM clientes WHERE id IN (7001,7002)",
            "INSERT INTO generales(id,empresa) VALUES (701,'Coto Siete')", "INSERT INTO clientes(id,nombre) VALUES (7001,'Ana'),(7002,'Beto')",
            "INSERT INTO cotos_propiedades(id,idcoto,idcliente,numero_casa,lote,activo) VALUES (7101,701,7001,'7','7',1),(7102,701,7002,'8','8',1)",
            "INSERT INTO cotos_areas_comunes(id,idcoto,nombre,reserva_por_horas,dias_anticipacion,activo) VALUES (7201,701,'Alberca',0,30,1)").forEach { db.execute(it, emptyList()) }
        val repo = CotoRepository(db)
        try {
            val area = repo.areas(701).single()
            val ana = repo.propiedades(701, Usuario(7001, "Ana")).single()
            val ocupado = repo.hoy().plusDays(2).toString()
            // Beto's house takes today plus two first, which makes it the occupied day Ana is
            // refused inside the routine.
            repo.reservar(701, area.id, repo.propiedades(701, Usuario(7002, "Beto")).single(), ocupado)
            reservarYCancelar(repo, 701, area.id, ana, ocupado)
            // A day before today is refused.
            assertThrows(IllegalArgumentException::class.java) { repo.reservar(701, area.id, ana, repo.hoy().minusDays(1).toString()) }
        } finally {
            // The licence check wants a single community in generales: the other tests share this database.
            db.execute("DELETE FROM generales WHERE id=701", emptyList())
        }
    }
}
