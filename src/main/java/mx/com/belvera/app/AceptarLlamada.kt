/*
 * Accepts the current call through the repository; throws if llamadaId is null.
 */
package mx.com.belvera.app

fun TelefonoActivity.aceptarLlamada(repo: TelefonoRepo) = repo.aceptar(llamadaId!!)
