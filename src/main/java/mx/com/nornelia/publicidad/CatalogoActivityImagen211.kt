package mx.com.nornelia.publicidad

/**
 * cargarFoto passes mini as false to get the full image.
 */
internal suspend fun descargarImagen(activity: CatalogoActivity, id: String, mini: Boolean): ByteArray {
    return activity.api.imagen(id, mini)
}
