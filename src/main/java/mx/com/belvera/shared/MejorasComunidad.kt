/*
 * Holds queries for active, published community improvements and maps their stage codes to labels.
 * The list returns at most 100, newest update first, with dd/mm/yyyy dates; file queries return
 * only files whose id appears in the improvement's archivo_ids JSON.
 */
package mx.com.belvera.shared

object MejorasComunidad {
    const val lista = "SELECT id,titulo,descripcion,etapa,DATE_FORMAT(fecha_inicio,'%d/%m/%Y') inicio,DATE_FORMAT(fecha_fin,'%d/%m/%Y') fin,DATE_FORMAT(actualizado_utc,'%d/%m/%Y') actualizado FROM cotos_mejoras WHERE idcoto=%s AND activo=1 AND publicado=1 ORDER BY actualizado_utc DESC LIMIT 100"
    /** Solo entrega miniaturas. Un archivo pertenece a la mejora autorizada por `archivo_ids`. */
    const val archivos = "SELECT a.id,a.nombre,a.mime,a.tipo,TO_BASE64(a.miniatura) miniatura FROM cotos_mejoras_archivos a JOIN cotos_mejoras m ON m.id=a.idmejora AND m.idcoto=a.idcoto WHERE a.idcoto=%s AND a.idmejora=%s AND m.activo=1 AND m.publicado=1 AND JSON_CONTAINS(m.archivo_ids,JSON_QUOTE(a.id)) ORDER BY a.creado_utc,a.id"
    /**
     * Returns the full file as base64 and takes community, improvement and file ids in that order.
     */
    const val original = "SELECT a.nombre,a.mime,TO_BASE64(a.datos) datos FROM cotos_mejoras_archivos a JOIN cotos_mejoras m ON m.id=a.idmejora AND m.idcoto=a.idcoto WHERE a.idcoto=%s AND a.idmejora=%s AND a.id=%s AND m.activo=1 AND m.publicado=1 AND JSON_CONTAINS(m.archivo_ids,JSON_QUOTE(a.id))"
    /**
     * Any other code, empty included, becomes Próximamente.
     */
    fun estado(e: String) = when (e) { "TERMINADO" -> "Terminado"; "EN_PROCESO" -> "En proceso"; else -> "Próximamente" }
}
