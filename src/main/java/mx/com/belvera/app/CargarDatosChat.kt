package mx.com.belvera.app

/** Obtiene el chat asociado a la llamada; sin llamada, usa los datos del intent. */
fun TelefonoActivity.cargarDatosChat(): Triple<Long, Long, Long> {
    // Throws until telefono is set; abrirChat shows this message as a toast.
    val repo = telefono ?: error("Espera a que se compruebe la llamada.")
    val id = llamadaId
    return if (id != null) repo.chatLlamada(id) else intent.run {
        // Without a call, the third value is always 0 and casa defaults to -1.
        Triple(getLongExtra("coto", 0), getLongExtra("casa_destino", -1), 0L)
    }
}
