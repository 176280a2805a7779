package mx.com.belvera.app

/** Empleado con el acceso al coto bloqueado. */
class EmpleadoCotoBloqueadoException(mensaje: String) : AccesoCotoSuspendido(mensaje)
