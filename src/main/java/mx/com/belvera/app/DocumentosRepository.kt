/*
 * Serves a community's published documents from SQL, and checks the current identity on each call.
 * Every public method first runs the section and membership check in tipo. Publishing and retiring
 * also require the ADMIN role. To read a document's text, the code prefers the stored extraction
 * when its hash matches the file's sha256, and otherwise sends an HTTPS POST to the document
 * service, which also answers questions. The identidad and auth suppliers are invoked at each use,
 * so each check sees the session as it is at that moment.
 */
package mx.com.belvera.app

import java.net.URL
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import mx.com.belvera.shared.Usuario
import org.json.JSONArray
import org.json.JSONObject

class DocumentosRepository(
    private val db: CotoSql,
    private val coto: Long,
    private val identidad: () -> Usuario,
    private val auth: () -> JSONObject
) {
    // Non-admin users need an active property in this community to see documents.
    private fun tipo(t: String) {
        // Only these three section names are accepted, and anything else fails before the database
        // is queried.
        require(t in setOf("REGLAMENTO", "ASAMBLEA", "MANUAL")) { "Sección no disponible." }
        // Administrators skip the property check entirely.
        val u = identidad(); if (u.tipo == "ADMIN") return
        // A propiedad of 0 accepts any active property of the titular in this community; a
        // propiedad of 7 accepts only property id 7.
        require(db.query(
            "SELECT id FROM cotos_propiedades WHERE idcoto=%s AND idcliente=%s AND activo=1 AND (%s=0 OR id=%s) LIMIT 1",
            listOf(coto, u.titular, u.propiedad, u.propiedad)).size == 1
        ) { "No tienes una casa activa en esta comunidad." }
    }

    /**
     * MANUAL passes the permission check but always lists nothing.
     */
    fun listar(t: String): List<Map<String, Any?>> { tipo(t)
        if (t == "MANUAL") return emptyList()
        // tiene_texto is 1 for non-empty plain text, or for valid extracted JSON whose hash
        // matches and which has at least one page.
        val r = db.query(
            "SELECT id,titulo,DATE_FORMAT(fecha_documento,'%d/%m/%Y') AS fecha,version,mime," +
                "CASE WHEN mime='text/plain' AND CHAR_LENGTH(texto)>0 THEN 1 " +
                "WHEN hash_extraido=sha256 AND JSON_VALID(texto_extraido) THEN " +
                "IF(JSON_LENGTH(JSON_EXTRACT(texto_extraido,'$.paginas'))>0,1,0) ELSE 0 END AS tiene_texto FROM cotos_documentos " +
                "WHERE idcoto=%s AND tipo=%s AND activo=1 ORDER BY fecha_documento DESC,id DESC LIMIT 101", listOf(coto, t))
        // LIMIT 101 fetches one row beyond the cap, so a 101st document raises an error instead of
        // being silently truncated.
        require(r.size <= 100) { "Hay más de 100 documentos. Solicita a administración organizarlos." }
        return r
    }

    fun original(t: String, id: Long): Map<String, Any?> {
        tipo(t); require(id > 0)
        // The SQL base64-encodes the stored file, and a missing or retired row becomes an error.
        return db.query(
            "SELECT titulo,mime,texto,TO_BASE64(archivo) AS archivo FROM cotos_documentos " +
                "WHERE id=%s AND idcoto=%s AND tipo=%s AND activo=1", listOf(id, coto, t)
        ).singleOrNull() ?: error("El documento ya no está publicado.")
    }

    fun texto(t: String, id: Long): Map<String, Any?> {
        tipo(t); require(id > 0)
        val r = db.query(
            "SELECT titulo,mime,COALESCE(texto,'') AS texto," +
                "TO_BASE64(COALESCE(texto_extraido,'')) AS lectura_b64," +
                "IF(COALESCE(hash_extraido,'')=sha256,1,0) AS hash_correcto " +
                "FROM cotos_documentos WHERE id=%s AND idcoto=%s AND tipo=%s AND activo=1",
            listOf(id, coto, t)
        ).singleOrNull() ?: error("El documento ya no está publicado.")
        // Use the stored extraction when it matches the current file; otherwise ask the service to read it.
        val leido = if (texto(r, "mime") == "text/plain") texto(r, "texto") else runCatching {
            // If this or any parsing step below fails, runCatching yields null and the service
            // fallback runs.
            require(entero(r, "hash_correcto") == 1)
            val lectura = JSONObject(
                String(
                    Base64.getMimeDecoder().decode(texto(r, "lectura_b64")),
                    Charsets.UTF_8
                )
            )
            // Two pages become "[Página 1]\n…\n\n[Página 2]\n…".
            val paginas = lectura.getJSONArray("paginas")
            require(paginas.length() > 0)
            (0 until paginas.length()).joinToString("\n\n") { index ->
                val pagina = paginas.getJSONObject(index)
                "[Página ${pagina.getInt("pagina")}]\n${pagina.getString("texto")}"
            }
        }.getOrNull() ?: peticion(t, id, "Leer el texto del documento", "texto").getString("texto")
        // A blank result from either path counts as not yet read.
        require(leido.isNotBlank()) { "La lectura todavía está pendiente. El original sigue disponible." }
        return mapOf("titulo" to texto(r, "titulo"), "mime" to "text/plain", "texto" to leido)
    }

    /**
     * tipo runs first, so an invalid section fails before the role check.
     */
    private fun admin(t: String) { tipo(t)
        require(identidad().tipo == "ADMIN") { "Esta acción requiere Administración." } }

    fun publicar(t: String, titulo: String, fecha: String, texto: String, mime: String, archivo: ByteArray?) {
        admin(t); require(titulo.trim().length in 3..180)
        // Only ISO dates such as 2024-03-15 parse; anything else throws and publishing stops.
        LocalDate.parse(fecha)
        require(mime in setOf("text/plain", "application/pdf", "image/jpeg", "image/png"))
        // Plain text is measured and hashed as its UTF-8 bytes.
        val contenido = if (mime == "text/plain") texto.toByteArray(Charsets.UTF_8) else checkNotNull(archivo)
        // The cap is 10 × 1024 × 1024 = 10,485,760 bytes.
        require(contenido.isNotEmpty() && contenido.size <= 10 * 1024 * 1024) { "Usa archivos de hasta 10 MB." }
        if (mime == "text/plain") require(texto.trim().length in 10..200000) { "Escribe al menos 10 caracteres." }
        if (mime == "application/pdf")
            // A PDF must begin with the ASCII bytes %PDF-.
            require(String(contenido.take(5).toByteArray(), Charsets.US_ASCII) == "%PDF-") { "El archivo no es un PDF válido." }
        // Masking with 0xff keeps a negative byte such as -1 as "ff", which gives 64 lowercase hex
        // characters that texto later compares with hash_extraido.
        val hash = MessageDigest.getInstance("SHA-256").digest(contenido).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Permissions are checked again right before writing.
        admin(t); require(db.execute(
            "INSERT INTO cotos_documentos(idcoto,tipo,titulo,fecha_documento,mime,texto,archivo,sha256) " +
                "VALUES(%s,%s,%s,%s,%s,%s,FROM_BASE64(%s),%s)",
            listOf(coto, t, titulo.trim(), fecha, mime,
                if (mime == "text/plain") texto.trim() else null,
                if (mime != "text/plain") Base64.getEncoder().encodeToString(contenido) else null,
                hash)
        ).filas == 1) { "No se confirmó el documento. Actualiza antes de repetir." }
    }

    /**
     * Retiring hides the row and bumps its version; an already retired document matches zero rows
     * and fails.
     */
    fun retirar(t: String, id: Long) { admin(t); require(id > 0)
        require(db.execute(
            "UPDATE cotos_documentos SET activo=0,version=version+1 " +
                "WHERE id=%s AND idcoto=%s AND tipo=%s AND activo=1", listOf(id, coto, t)
        ).filas == 1) { "El documento ya no está publicado." } }

    fun preguntar(t: String, id: Long, pregunta: String, conversacion: JSONArray = JSONArray()): JSONObject {
        // Only these two exact preset prompts select resumen mode, and any other text is a
        // consulta.
        val modo = when (pregunta) {
            "Resume los puntos principales y acuerdos de los documentos, indicando sus fechas.",
            "Resume este documento y cita sus páginas." -> "resumen"
            else -> "consulta"
        }
        return peticion(t, id, pregunta, modo, conversacion)
    }

    private fun peticion(t: String, id: Long, pregunta: String, modo: String, conversacion: JSONArray = JSONArray()): JSONObject {
        tipo(t); require(pregunta.trim().length in 3..1500) { "Escribe tu pregunta (3 a 1500 caracteres)." }
        // The request fields are put onto the JSON object that auth() returns.
        val body = auth().put("tipo", t).put("documento", id)
            .put("pregunta", pregunta.trim()).put("modo", modo).put("conversacion", conversacion)
        val c = URL("https://ia.docs.example/cotos/documentos.php").openConnection() as HttpsURLConnection
        try {
            c.requestMethod = "POST"; c.connectTimeout = 20000; c.readTimeout = 300000
            // Redirects are not followed, so a redirect response reaches the status handling
            // below.
            c.instanceFollowRedirects = false; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Non-2xx bodies are read from errorStream, which may be null and then raises the
            // unavailable error.
            val texto = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }
                ?: error("El servicio de documentos no está disponible. El original sigue guardado.")
            val r = runCatching { JSONObject(texto) }.getOrNull()
                ?: error("El servicio no devolvió una respuesta válida. Inténtalo más tarde.")
            // A reply without ok=true is turned into an exception carrying the service's mensaje.
            if (!r.optBoolean("ok")) throw IllegalArgumentException(r.optString("mensaje", "No se pudo consultar la IA."))
            identidad(); return r
        } finally { c.disconnect() }
    }
}
