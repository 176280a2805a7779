package mx.com.belvera.app

/** Avisa de la llamada a cada destino por el chat. */
fun TelefonoActivity.avisarDestinos(tel: TelefonoRepo, id: String) =
    destinos.forEach { tel.chat.avisarLlamada(id, it) }
