package mx.com.belvera.app

import mx.com.belvera.app.Pantalla.elegir
import mx.com.belvera.app.Pantalla.escribir
import mx.com.belvera.app.Pantalla.esperar
import mx.com.belvera.app.Pantalla.tocar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The jobs of MainActivity from the app's start, as a user does them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun entrar(a: MainActivity, tipo: String, hint: String, nombre: String, clave: String) {
        elegir(a, tipo)
        escribir(a, hint, nombre)
        escribir(a, "Clave de acceso", clave)
        tocar(a, "Entrar")
    }

    @Test
    fun demoEntraMuestraElMenuYCierraSesion() {
        val a = abrir()
        tocar(a, "Probar la comunidad demo")
        esperar(a, "Entrar")
        entrar(a, "Propietario", "Nombre o nombre fiscal", "Mariana López", "1234")
        val menu = esperar(a, "Hola, Mariana López")
        assertTrue(menu.toString(), menu.containsAll(listOf("Los Encinos · Demo", "Miembros y credenciales", "Vehículos", "Asambleas y votaciones")))
        assertEquals(Vault.Acceso("Mariana López", "1234", false, false, 1), Vault(a).cargarAcceso(MainActivity.DEMO))
        tocar(a, "Cerrar sesión")
        esperar(a, "Entrar")
        assertNull(Vault(a).cargarAcceso(MainActivity.DEMO))
    }

    @Test
    fun accesoIncorrectoSeRechaza() {
        val a = abrir()
        tocar(a, "Probar la comunidad demo")
        esperar(a, "Entrar")
        entrar(a, "Propietario", "Nombre o nombre fiscal", "Mariana López", "")
        esperar(a, "Escribe tu clave de acceso")
        // The hint follows the account type (LoginItemSelectedListener); the demo has no members or employees.
        entrar(a, "Miembro de familia", "Nombre del miembro", "Ana", "1234")
        esperar(a, "Nombre o clave incorrectos.")
        entrar(a, "Administración", "Nombre del empleado habilitado", "Luis", "1234")
        esperar(a, "no está habilitado como Administración")
        assertNull(Vault(a).cargarAcceso(MainActivity.DEMO))
    }

    @Test
    fun alVolverLaSesionGuardadaSeRevalida() {
        val vault = Vault(org.robolectric.RuntimeEnvironment.getApplication())
        vault.demo = true
        vault.guardarAcceso(MainActivity.DEMO, Vault.Acceso("Mariana López", "1234", false, false, 1))
        esperar(abrir(), "Hola, Mariana López")
        // The demo has no members, so a stored member session no longer passes validarMiembro.
        vault.guardarAcceso(MainActivity.DEMO, Vault.Acceso("Ana", "1234", true, false, 7))
        esperar(abrir(), "Tu sesión ya no es válida")
        assertNull(vault.cargarAcceso(MainActivity.DEMO))
    }
}
