package mx.com.belvera.shared

object OrdenMenuCoto {
    /** Conserva el orden guardado, ignora menús que ya no están disponibles y agrega novedades al final. */
    fun normalizar(guardado: List<String>, disponibles: List<String>): List<String> = (guardado.filter { it in disponibles } + disponibles).distinct()

    /** Quita el origen y lo inserta en la posición que entonces ocupa el destino. */
    fun mover(orden: List<String>, origen: String, destino: String): List<String> {
        // Equal or unknown keys return the list unchanged.
        if (origen == destino || origen !in orden || destino !in orden) return orden
        return orden.toMutableList().apply {
            remove(origen)
            // The index is taken after removal. Example: moving A onto C in [A,B,C] gives [B,A,C].
            add(indexOf(destino), origen)
        }
    }
}
