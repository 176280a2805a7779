package mx.com.belvera.app

/** El empleado de caseta que opera el teléfono en esta sesión de la app (TelefonoCasetaActivity). */
object TelefonoSesion {
    @Volatile var operador: TelefonoRepo? = null
}
