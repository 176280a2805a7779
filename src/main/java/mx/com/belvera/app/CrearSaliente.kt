/*
 * Creates the outgoing call: saliente_residente picks crearResidente with casa_destino, otherwise
 * crear with propiedad; missing extras read as 0.
 */
package mx.com.belvera.app

fun TelefonoActivity.crearSaliente(tel: TelefonoRepo) = if (intent.getBooleanExtra("saliente_residente", false))
    tel.crearResidente(intent.getLongExtra("coto", 0), intent.getLongExtra("casa_destino", 0))
else tel.crear(intent.getLongExtra("coto", 0), intent.getLongExtra("propiedad", 0))
