package mx.com.belvera.app

/** Mantiene el chat del coto; un fallo queda en el [Result]. */
suspend fun MainActivity.iniciarChatMantener(): Result<Unit> = runCatching {
    // Cancellation is also caught here and returned as a failure.
    chatCoto.mantener()
}
