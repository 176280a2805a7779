package mx.com.belvera.app

/** Error SQL para mostrar: título, descripción y si se debió a un tiempo de espera agotado. */
data class SqlErrorMovil(val titulo: String, val descripcion: String, val isTimeout: Boolean = false)
