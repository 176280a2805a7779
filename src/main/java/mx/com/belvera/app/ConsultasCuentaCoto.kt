/*
 * Republishes EstadoCuentaComunidad.consulta as estado on an app-level singleton.
 */
package mx.com.belvera.app

import mx.com.belvera.shared.EstadoCuentaComunidad

object ConsultasCuentaCoto {
    /**
     * Read once when the object first initializes, then kept.
     */
    val estado = EstadoCuentaComunidad.consulta
}
