/*
 * Delegates to vigilar; being suspend, it must be called from a coroutine.
 */
package mx.com.belvera.app

suspend fun TelefonoActivity.vigilarAudio() = vigilar()
