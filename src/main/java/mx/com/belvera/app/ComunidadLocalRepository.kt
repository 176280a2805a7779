/*
 * Serves a community board for one coto and one acting user: `accion` maps an operation name and a
 * JSON request to SQL reads and writes on publications, photos, conversations and messages, and
 * returns a JSON reply. `uid` and `text` check request fields before use. `anuncio` and
 * `conversacion` load a row and decide who may see or change it, throwing through `require`
 * otherwise. Saves pair a version counter with a random token that is read back after the write. A
 * chat message is stored first, then sent through `chat` and marked as sent only on success.
 */
package mx.com.belvera.app

import android.graphics.BitmapFactory
import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every query is filtered by `coto` and every ownership check compares against `actor`; `nombre`
 * and `jid` are written to the profile by `inicio`, and `tipo` is only echoed back.
 */
class ComunidadLocalRepository(
    private val db: CotoSql,
    private val coto: Long,
    private val actor: String,
    private val nombre: String,
    private val jid: String,
    private val tipo: String,
    private val chat: ChatCoto
) {
    /**
     * Reads field `c` (default "id") and requires exactly 32 lowercase hex characters; an absent
     * field reads as empty and fails, and uppercase hex is rejected too.
     */
    private fun uid(d: JSONObject, c: String = "id") = d.optString(c).also {
        require(Regex("[a-f0-9]{32}").matches(it)) { "Identificador no válido." }
    }

    /**
     * Trims before measuring, so " x " counts as length 1; with `req` true a value of only spaces
     * fails, while an absent field passes only when `req` is false.
     */
    private fun text(d: JSONObject, c: String, max: Int, req: Boolean = false) =
        d.optString(c).trim().also {
            require(it.length <= max && (!req || it.isNotEmpty())) { "Revisa $c." }
        }

    /**
     * Null columns become `JSONObject.NULL`, because org.json's `put` with a null value removes
     * the key instead of storing it.
     */
    private fun JSONObject.fromRow(r: Map<String, Any?>) = apply {
        r.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
    }

    /**
     * Missing columns read as "", and `long` parses through Double so "3.0" yields 3; unparseable
     * text yields 0.
     */
    private fun Map<String, Any?>.text(n: String) = this[n]?.toString().orEmpty()
    private fun Map<String, Any?>.long(n: String) = text(n).toDoubleOrNull()?.toLong() ?: 0L

    /**
     * Returns one publication of this coto plus the id of its first photo (lowest orden, then id)
     * as portada. With `propio` true only the author passes; otherwise anyone passes for an ACTIVO
     * row and the author for any state. ELIMINADO rows are refused to everyone, the author
     * included.
     */
    private fun anuncio(id: String, propio: Boolean = false): Map<String, Any?> {
        val r = db.query(
            "SELECT a.*,(SELECT id FROM cotos_comunidad_fotos f WHERE f.idcoto=a.idcoto AND f.anuncio=a.id ORDER BY orden,id LIMIT 1) AS portada FROM cotos_comunidad_anuncios a WHERE a.id=%s AND a.idcoto=%s",
            listOf(id, coto)
        )
        // An unknown id and an id from another coto give the same message.
        require(r.size == 1) { "Publicación no disponible en este coto." }
        val a = r.single()
        // Others may only read active publications; editing is reserved to the author.
        require(a.text("autor") == actor || !propio && a.text("estado") == "ACTIVO") { "No tienes acceso a esta publicación." }
        require(a.text("estado") != "ELIMINADO") { "Publicación eliminada." }
        return a
    }

    /**
     * Both es_mio and puede_editar are true only for the author; photos carry just id and orden in
     * display order, and their bytes are fetched separately through `foto`.
     */
    private fun ficha(a: Map<String, Any?>) = JSONObject().fromRow(a)
        .put("es_mio", a.text("autor") == actor)
        .put("puede_editar", a.text("autor") == actor)
        .put("fotos", JSONArray(db.query(
            "SELECT id,orden FROM cotos_comunidad_fotos WHERE idcoto=%s AND anuncio=%s ORDER BY orden,id",
            listOf(coto, a.text("id"))
        ).map { JSONObject().fromRow(it) }))

    /**
     * Only the two participants pass: the requester (solicitante) and the publication author
     * (anunciante).
     */
    private fun conversacion(id: String): Map<String, Any?> {
        val r = db.query("SELECT * FROM cotos_comunidad_conversaciones WHERE id=%s AND idcoto=%s", listOf(id, coto))
        require(r.size == 1) { "Conversación no disponible." }
        val c = r.single()
        require(c.text("solicitante") == actor || c.text("anunciante") == actor) { "Esta conversación pertenece a otro usuario." }
        return c
    }

    /**
     * Validation failures surface as exceptions from `require`, and unknown operation names reach
     * the `else` branch.
     */
    fun accion(op: String, d: JSONObject): JSONObject = when (op) {
        "inicio" -> {
            // Refreshes nombre, jid and actualizado on every call; `chat_enviar` later reads the
            // recipient's jid from this table.
            db.execute(
                "INSERT INTO cotos_comunidad_perfiles(idcoto,actor,nombre,jid,actualizado) " +
                    "VALUES(%s,%s,%s,%s,NOW()) ON DUPLICATE KEY UPDATE nombre=VALUES(nombre),jid=VALUES(jid),actualizado=NOW()",
                listOf(coto, actor, nombre, jid)
            )
            JSONObject().put("admin", false).put("actor", actor).put("nombre", nombre).put("tipo", tipo)
        }
        "resumen" -> JSONObject().put("pendientes", 0)
        "lista" -> {
            // An absent tipo defaults to VECINO; anything other than VECINO or TECNICO fails.
            val t = d.optString("tipo", "VECINO").also { require(it in listOf("VECINO", "TECNICO")) }
            // The "mios" mode applies only to VECINO; for TECNICO it falls back to active
            // publications.
            val propio = d.optString("modo") == "mios" && t == "VECINO"
            var sql = "a.idcoto=%s AND a.tipo=%s AND a.estado<>'ELIMINADO' AND "
            val par = mutableListOf<Any?>(coto, t)
            // Own mode lists every state except ELIMINADO, such as BORRADOR or PENDIENTE. The
            // order of `par` must follow the placeholders: coto, tipo, then actor when present.
            sql += if (propio) { par += actor; "a.autor=%s" } else "a.estado='ACTIVO'"
            val q = text(d, "buscar", 160)
            if (q.isNotEmpty()) {
                sql += " AND (a.titulo LIKE %s OR a.descripcion LIKE %s OR a.oficio LIKE %s OR a.contacto LIKE %s)"
                // The same term is bound four times for a substring match, e.g. buscar "plom"
                // becomes "%plom%" in each placeholder.
                par.addAll(listOf("%$q%", "%$q%", "%$q%", "%$q%"))
            }
            // Newest updates come first, capped at 300 rows.
            JSONObject()
                .put("anuncios", JSONArray(db.query(
                    "SELECT a.*,(SELECT id FROM cotos_comunidad_fotos f WHERE f.idcoto=a.idcoto AND f.anuncio=a.id ORDER BY orden,id LIMIT 1) AS portada FROM cotos_comunidad_anuncios a WHERE $sql ORDER BY a.actualizado DESC LIMIT 300",
                    par).map { JSONObject().fromRow(it).put("puede_editar", it.text("autor") == actor) }))
                .put("pendientes", 0)
        }
        "detalle" -> JSONObject().put("anuncio", ficha(anuncio(uid(d))))
        "guardar" -> {
            val id = uid(d)
            // Only VECINO publications can be saved here.
            require(d.optString("tipo") == "VECINO") { "El personal recomendado lo registra el administrador del host." }
            // Destructuring a List uses Kotlin's component1 to component5, which covers exactly
            // these five values.
            val (titulo, desc, contacto, tel, wa) = listOf(
                text(d, "titulo", 160, true),
                text(d, "descripcion", 8000, true),
                text(d, "contacto", 160, true),
                text(d, "telefono", 60),
                text(d, "whatsapp", 60)
            )
            // A missing price reads as 0; negatives and values above the upper bound fail.
            val precio = d.optLong("precio_centavos").also { require(it in 0..99_999_999_999_999L) { "Precio inválido." } }
            // An absent xmpp defaults to enabled; any value other than 1 disables chat.
            val xmpp = if (d.optInt("xmpp", 1) == 1) 1 else 0
            // At least one channel must remain: XMPP chat, a phone or a WhatsApp number.
            require(xmpp == 1 || tel.isNotEmpty() || wa.isNotEmpty()) { "Publica al menos un contacto." }
            // This lookup is not limited to this coto, so an id found elsewhere takes the update
            // branch, where `anuncio` refuses it.
            val actual = db.query("SELECT id FROM cotos_comunidad_anuncios WHERE id=%s", listOf(id))
            // Token written with this save; read back to detect a concurrent save from another window.
            val peticion = UUID.randomUUID().toString().replace("-", "")
            if (actual.isEmpty()) {
                // A new publication must arrive with version 0 or none; it is created as BORRADOR
                // with version 1.
                require(d.optLong("version") == 0L)
                db.execute(
                    "INSERT INTO cotos_comunidad_anuncios(id,idcoto,tipo,autor,titulo,descripcion,oficio,contacto,telefono,whatsapp,precio_centavos,xmpp,estado,version,peticion,creado,actualizado) " +
                        "VALUES(%s,%s,'VECINO',%s,%s,%s,'',%s,%s,%s,%s,%s,'BORRADOR',1,%s,NOW(),NOW())",
                    listOf(id, coto, actor, titulo, desc, contacto, tel, wa, precio, xmpp, peticion)
                )
            } else {
                val a = anuncio(id, true)
                require(a.text("tipo") == "VECINO")
                // The client's version must equal the stored one, e.g. both 3. The UPDATE repeats
                // `version=%s`, so a write landing in between matches no row.
                require(a.long("version") == d.optLong("version")) { "La publicación cambió. Vuelve a abrirla." }
                // Any edit returns the publication to BORRADOR, so an ACTIVO or PENDIENTE one must
                // be published again; BLOQUEADO stays BLOQUEADO.
                db.execute(
                    "UPDATE cotos_comunidad_anuncios SET titulo=%s,descripcion=%s,contacto=%s,telefono=%s,whatsapp=%s,precio_centavos=%s,xmpp=%s,estado=IF(estado='BLOQUEADO','BLOQUEADO','BORRADOR'),version=version+1,peticion=%s,actualizado=NOW() WHERE id=%s AND idcoto=%s AND version=%s",
                    listOf(titulo, desc, contacto, tel, wa, precio, xmpp, peticion, id, coto, d.optLong("version"))
                )
            }
            // If another save replaced peticion, or the conditional UPDATE matched nothing, the
            // token differs and the call fails. Otherwise the new version goes back for the
            // client's next save.
            val final = anuncio(id, true)
            require(final.text("peticion") == peticion) { "La publicación cambió en otra ventana." }
            JSONObject().put("version", final.long("version"))
        }
        "foto_guardar" -> {
            val id = uid(d)
            // Authorship is checked before the image is decoded.
            anuncio(id, true)
            val foto = uid(d, "foto_id")
            val base64 = d.optString("contenido")
            // Invalid Base64 makes decode throw IllegalArgumentException; the 500,000-byte limit
            // applies to the decoded size.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            require(bytes.size <= 500_000) { "Fotografía demasiado grande." }
            // `inJustDecodeBounds` fills only outWidth and outHeight without allocating pixels;
            // data that is not an image leaves them at -1, which the 1..1500 range rejects.
            val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opciones)
            require(opciones.outWidth in 1..1500 && opciones.outHeight in 1..1500) { "Fotografía inválida." }
            // This lookup spans all cotos. A known photo id is accepted only for this same
            // publication, and then nothing is written, so retries are harmless.
            val existente = db.query("SELECT anuncio FROM cotos_comunidad_fotos WHERE id=%s", listOf(foto))
            if (existente.isNotEmpty()) {
                require(existente.single().text("anuncio") == id) { "Identificador de foto utilizado." }
            } else {
                // The tenth photo is allowed (count 9 < 10) and the eleventh fails. The database
                // decodes the original Base64 text into the stored bytes.
                require(db.query("SELECT COUNT(*) AS n FROM cotos_comunidad_fotos WHERE anuncio=%s AND idcoto=%s", listOf(id, coto)).single().long("n") < 10) { "Máximo diez fotos." }
                db.execute("INSERT INTO cotos_comunidad_fotos(id,idcoto,anuncio,orden,contenido) VALUES(%s,%s,%s,1,FROM_BASE64(%s))", listOf(foto, coto, id, base64))
            }
            JSONObject()
        }
        "foto_quitar" -> {
            val id = uid(d)
            anuncio(id, true)
            // This reads the field "foto", not "foto_id" as in `foto_guardar`; an id that matches
            // nothing deletes nothing and still returns an empty reply.
            db.execute("DELETE FROM cotos_comunidad_fotos WHERE id=%s AND anuncio=%s AND idcoto=%s", listOf(uid(d, "foto"), id, coto))
            JSONObject()
        }
        "eliminar" -> {
            val id = uid(d)
            anuncio(id, true)
            // The row stays with estado ELIMINADO and a bumped version, after which `anuncio`
            // refuses it everywhere.
            db.execute("UPDATE cotos_comunidad_anuncios SET estado='ELIMINADO',version=version+1,actualizado=NOW() WHERE id=%s AND idcoto=%s AND autor=%s", listOf(id, coto, actor))
            JSONObject().put("mensaje", "Publicación eliminada.")
        }
        "moderar" -> throw IllegalStateException("Sólo el administrador del host autoriza publicaciones.")
        "foto" -> {
            // Here the request id is the photo id, not the publication id.
            val r = db.query(
                "SELECT anuncio,TO_BASE64(contenido) AS contenido FROM cotos_comunidad_fotos WHERE id=%s AND idcoto=%s",
                listOf(uid(d), coto)
            )
            require(r.size == 1) { "Foto no disponible." }
            // Visibility follows the owning publication, so photos of non-active publications are
            // served only to their author.
            anuncio(r.single().text("anuncio"))
            // Line breaks that TO_BASE64 inserts into long output are removed, giving one
            // continuous Base64 string.
            JSONObject().put("contenido", r.single().text("contenido").replace("\n", "").replace("\r", ""))
        }
        "publicar" -> {
            val id = uid(d)
            // PENDIENTE clears autorizador, so approval must be granted again. Nothing in this
            // class sets ACTIVO, and `moderar` always throws.
            require(anuncio(id, true).text("estado") != "BLOQUEADO") { "La administración ocultó este anuncio." }
            db.execute("UPDATE cotos_comunidad_anuncios SET estado='PENDIENTE',autorizador=NULL,version=version+1,actualizado=NOW() WHERE id=%s AND idcoto=%s AND autor=%s", listOf(id, coto, actor))
            JSONObject().put("estado", "PENDIENTE").put("mensaje", "Enviado a revisión. El administrador del host debe autorizarlo antes de mostrarlo.")
        }
        "chats" -> JSONObject().put(
            "conversaciones",
            JSONArray(db.query(
                "SELECT q.*,(SELECT texto FROM cotos_comunidad_mensajes m WHERE m.idcoto=q.idcoto AND m.conversacion=q.id ORDER BY m.orden DESC LIMIT 1) AS ultimo FROM cotos_comunidad_conversaciones q WHERE q.idcoto=%s AND (q.solicitante=%s OR q.anunciante=%s) ORDER BY q.actualizado DESC LIMIT 200",
                listOf(coto, actor, actor)
            ).map { JSONObject().fromRow(it) })
        )
        "chat_abrir" -> {
            // `anuncio` admits only ACTIVO rows or the caller's own, and the own case is refused
            // below. Chats therefore open only on active VECINO publications with xmpp enabled.
            val a = anuncio(uid(d))
            require(a.text("tipo") == "VECINO" && a.long("xmpp") == 1L) { "Esta publicación no permite XMPP." }
            require(a.text("autor") != actor) { "Consulta los mensajes recibidos en Mis conversaciones." }
            // Deterministic conversation id per coto, publication and requester.
            val id = MessageDigest.getInstance("SHA-256").digest("$coto|${a.text("id")}|$actor".toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
            // The id is the first 32 hex characters of a SHA-256 over "coto|publication|actor".
            // Requester X on publication P thus always gets the same id, which `uid` accepts, and
            // INSERT IGNORE makes reopening a no-op.
            db.execute("INSERT IGNORE INTO cotos_comunidad_conversaciones(id,idcoto,anuncio,solicitante,anunciante,titulo,creado,actualizado) VALUES(%s,%s,%s,%s,%s,%s,NOW(),NOW())", listOf(id, coto, a.text("id"), actor, a.text("autor"), a.text("titulo")))
            JSONObject().put("id", id)
        }
        "chat_ver" -> {
            val id = uid(d)
            // Membership is checked before any message is read.
            val c = conversacion(id)
            // Takes the 500 newest messages by orden, then sorts them ascending so the client
            // receives them oldest first.
            JSONObject()
                .put("titulo", c.text("titulo"))
                .put("mensajes", JSONArray(db.query(
                    "SELECT * FROM (SELECT id,orden,autor,nombre,texto,creado FROM cotos_comunidad_mensajes WHERE idcoto=%s AND conversacion=%s ORDER BY orden DESC LIMIT 500) m ORDER BY orden",
                    listOf(coto, id)).map { JSONObject().fromRow(it) }))
        }
        "chat_enviar" -> {
            val id = uid(d)
            val c = conversacion(id)
            val texto = text(d, "texto", 4000, true)
            // A client-generated id lets a resend be recognised.
            val mensajeId = uid(d, "mensaje_id")
            // The recipient is whichever participant the caller is not.
            val destino = c.text(if (c.text("solicitante") == actor) "anunciante" else "solicitante")
            val prev = db.query("SELECT * FROM cotos_comunidad_mensajes WHERE id=%s", listOf(mensajeId))
            // A retry must match the stored author, conversation and text. No second row is
            // inserted, but the timestamp update and XMPP delivery run again.
            if (prev.isNotEmpty()) {
                require(
                    prev[0].text("autor") == actor &&
                        prev[0].text("conversacion") == id &&
                        prev[0].text("texto") == texto
                ) { "Identificador utilizado." }
            } else {
                db.execute(
                    "INSERT INTO cotos_comunidad_mensajes(id,idcoto,conversacion,autor,nombre,texto,destino,creado) VALUES(%s,%s,%s,%s,%s,%s,%s,NOW())",
                    listOf(mensajeId, coto, id, actor, nombre, texto, destino)
                )
            }
            // The `chats` list orders by actualizado, so this moves the conversation to the top.
            db.execute("UPDATE cotos_comunidad_conversaciones SET actualizado=NOW() WHERE id=%s AND idcoto=%s", listOf(id, coto))
            // The jid comes from the recipient's `inicio` profile. Without one, `dest` is empty,
            // the require below fails inside runCatching, and the message stays unsent.
            val dest = db.query("SELECT jid FROM cotos_comunidad_perfiles WHERE idcoto=%s AND actor=%s", listOf(coto, destino)).singleOrNull()?.get("jid")?.toString().orEmpty()
            // The message stays stored even if XMPP delivery fails.
            val send = runCatching {
                require(dest.isNotBlank())
                // The body starts with a tag line carrying the conversation id, followed by the
                // sender's name and text; `mensajeId` is passed alongside.
                chat.enviarComunidad(dest, "#ec-comunidad:$id\n$nombre: $texto", mensajeId)
            }
            if (send.isSuccess) {
                // xmpp_enviado is set only after a successful send, so unsent messages remain
                // identifiable.
                db.execute("UPDATE cotos_comunidad_mensajes SET xmpp_enviado=1 WHERE id=%s AND idcoto=%s", listOf(mensajeId, coto))
            }
            // The reply reports delivery status and echoes the ids, so the client can match it to
            // its request.
            JSONObject()
                .put("mensaje", if (send.isSuccess) "Mensaje guardado y enviado por XMPP." else "Mensaje guardado. El envío XMPP está pendiente; aparecerá en el historial del destinatario.")
                .put("destino_jid", dest)
                .put("conversacion", id)
                .put("mensaje_id", mensajeId)
        }
        else -> throw IllegalStateException("Acción de comunidad no válida.")
    }
}
