package mx.com.belvera.app

import android.telecom.ConnectionService

/**
 * Las llamadas de la app ante Android (ConnectionService propio). Por ahora sin llamadas: cerrarTodas no
 * tiene nada que cerrar; las entrantes y su cierre los completa el trabajo de llamadas.
 */
class CotoConnectionService : ConnectionService() {
    companion object { fun cerrarTodas() {} }
}
