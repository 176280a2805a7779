/*
 * Manages the vehicles registered to houses of one coto through SQL run on `db`, plus the marca,
 * modelo and color catalogs that vehicles pick from. Every public call first resolves the caller
 * with `identidad` and requires type TITULAR or ADMIN. ADMIN sees every active house of the coto,
 * while others see only houses whose `idcliente` equals their `titular`. For writes, `propietario`
 * swaps an admin's `titular` for the house owner's id, so the same ownership predicates in each
 * INSERT, UPDATE and DELETE hold for both roles. Writes are confirmed afterwards by reading rows
 * back.
 */
package mx.com.belvera.app

import java.util.Base64
import mx.com.belvera.shared.Usuario

/**
 * `coto` scopes every query, and `identidad` is invoked on each check rather than cached, so a
 * change of user takes effect on the next call.
 */
class VehiculosRepository(
    private val db: CotoSql,
    private val coto: Long,
    private val identidad: () -> Usuario
) {
    /**
     * The member join also requires the member to belong to the same house and principal client,
     * so a member linked from another house yields no match and `persona` becomes ''.
     */
    private val origen = " FROM cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad " +
        "LEFT JOIN cotos_miembros m ON m.id=v.idmiembro AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente "
    /**
     * The COALESCE defaults give callers 0 or '' instead of null for `idtag`, `tag_acceso` and
     * `persona`; `eliminar` relies on this when deciding whether a tag exists.
     */
    private val campos = "p.idcliente AS titular_casa,v.id,v.idpropiedad,v.idmiembro,v.placas," +
        "v.marca,v.modelo,v.color,v.tipo,p.numero_casa,COALESCE(m.nombre,'') AS persona," +
        "COALESCE(v.idtag,0) AS idtag,COALESCE(v.tag_acceso,'') AS tag_acceso"

    /**
     * `require` throws IllegalArgumentException for any other type, which blocks every public
     * method because all of them reach this check directly or through `propietario`.
     */
    private fun titular(): Usuario = identidad().also {
        require(it.tipo in setOf("TITULAR", "ADMIN")) {
            "Sólo el propietario titular puede administrar los vehículos de sus casas."
        }
    }

    /**
     * Non-admins act as themselves. An admin gets a copy whose `titular` is the house owner's id,
     * and IllegalStateException is thrown if the house is inactive or outside this coto.
     */
    private fun propietario(casa: Long): Usuario {
        val actual = titular()
        if (actual.tipo != "ADMIN") return actual
        val dueno = db.query("SELECT idcliente FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(casa, coto)).singleOrNull()
            ?: throw IllegalStateException("Casa fuera de esta comunidad.")
        // El administrador actúa en nombre del titular de la casa
        return actual.copy(titular = dueno.texto("idcliente").toLong())
    }

    /**
     * Houses are sorted by the numeric cast first, then by text, so '2' comes before '10', which
     * plain text order would reverse.
     */
    fun casas(): List<Map<String, Any?>> {
        val u = titular()
        return if (u.tipo == "ADMIN") db.query("SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND activo=1 ORDER BY CAST(numero_casa AS UNSIGNED),numero_casa", listOf(coto))
        else db.query("SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND idcliente=%s AND activo=1 ORDER BY CAST(numero_casa AS UNSIGNED),numero_casa", listOf(coto, u.titular))
    }

    /**
     * Exactly one active row must match house, coto and owner. For an admin this holds after
     * `propietario`, and for a titular it rejects houses of other clients.
     */
    private fun validarCasa(casa: Long) {
        val u = propietario(casa)
        require(db.query("SELECT id FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND idcliente=%s AND activo=1", listOf(casa, coto, u.titular)).size == 1) {
            "Selecciona una casa activa de tu cuenta."
        }
    }

    /**
     * The join requires the member's principal client to be the current house owner, and only
     * active members are returned, sorted by name.
     */
    fun miembros(casa: Long): List<Map<String, Any?>> {
        val u = propietario(casa)
        validarCasa(casa)
        return db.query(
            "SELECT m.id,m.nombre FROM cotos_miembros m " +
                "JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal " +
                "WHERE p.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1 AND m.activo=1 ORDER BY m.nombre",
            listOf(casa, coto, u.titular)
        )
    }

    /**
     * `casa` 0 lists every visible house because `%s=0` is then true. `despues` is an id cursor:
     * for example, listar(0, 120) returns vehicles with id above 120 in ascending order, at most
     * 41 rows. Negative arguments are rejected.
     */
    fun listar(casa: Long = 0L, despues: Long = 0L): List<Map<String, Any?>> {
        val u = titular()
        require(casa >= 0L && despues >= 0L)
        return if (u.tipo == "ADMIN") db.query(
            "SELECT $campos $origen WHERE p.idcoto=%s AND p.activo=1 AND (%s=0 OR p.id=%s) " +
                "AND v.id>%s ORDER BY v.id LIMIT 41",
            listOf(coto, casa, casa, despues)
        ) else db.query(
            "SELECT $campos $origen WHERE p.idcoto=%s AND p.idcliente=%s AND p.activo=1 " +
                "AND (%s=0 OR p.id=%s) AND v.id>%s ORDER BY v.id LIMIT 41",
            listOf(coto, u.titular, casa, casa, despues)
        )
    }

    /**
     * Adds the photo column as text and throws IllegalStateException when the vehicle is not
     * visible to the caller. `guardar` and `eliminar` use this as their ownership check.
     */
    fun detalle(id: Long): Map<String, Any?> {
        val u = titular()
        return if (u.tipo == "ADMIN") db.query("SELECT $campos,CONVERT(v.fotovehiculo USING utf8mb4) AS foto $origen WHERE v.id=%s AND p.idcoto=%s AND p.activo=1", listOf(id, coto)).singleOrNull()
            ?: throw IllegalStateException("Vehículo fuera de esta comunidad.")
        else db.query("SELECT $campos,CONVERT(v.fotovehiculo USING utf8mb4) AS foto $origen WHERE v.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1", listOf(id, coto, u.titular)).singleOrNull()
            ?: throw IllegalStateException("El vehículo no pertenece a tus casas o ya no está disponible.")
    }

    /**
     * The returned name is pasted into SQL as a table name instead of being bound, so only these
     * three values pass.
     */
    private fun tabla(campo: String) = when (campo) {
        "marca", "modelo", "color" -> campo
        else -> throw IllegalStateException("Catálogo no válido.")
    }

    /**
     * Matching is case-insensitive over the id and name joined by a space, so a search can hit
     * either one. Rows with a blank name are excluded, and the search is capped at 100 characters.
     */
    fun catalogo(campo: String, busqueda: String): List<Map<String, Any?>> {
        titular()
        val nombreTabla = tabla(campo)
        require(busqueda.length <= 100)
        return db.query(
            "SELECT id,UPPER(TRIM(nombre)) AS nombre FROM $nombreTabla WHERE TRIM(COALESCE(nombre,''))<>'' " +
                "AND INSTR(UPPER(CONCAT(id,' ',nombre)),UPPER(%s))>0 ORDER BY nombre,id LIMIT 61",
            listOf(busqueda.trim())
        )
    }

    /**
     * Names are normalized before lookup, so ' ford ' becomes 'FORD'. An existing match is
     * returned without inserting anything.
     */
    fun agregarCatalogo(campo: String, nombre: String): Map<String, Any?> {
        titular()
        val nombreTabla = tabla(campo)
        val normalizado = nombre.trim().uppercase()
        require(normalizado.length in 1..80 && normalizado.any { it.isLetterOrDigit() } && normalizado.none(Char::isISOControl)) {
            "Escribe un nombre válido de hasta 80 caracteres."
        }
        val consultaExistente = "SELECT id,UPPER(TRIM(nombre)) AS nombre FROM $nombreTabla WHERE UPPER(TRIM(nombre))=%s ORDER BY id LIMIT 1"
        db.query(consultaExistente, listOf(normalizado)).firstOrNull()?.let { return it }
        // The NOT EXISTS guard skips the insert if a matching name appeared after the first
        // lookup. The re-query then returns whichever row exists.
        db.execute(
            "INSERT INTO $nombreTabla(nombre) SELECT %s FROM DUAL WHERE NOT EXISTS(" +
                "SELECT 1 FROM $nombreTabla WHERE UPPER(TRIM(nombre))=%s)",
            listOf(normalizado, normalizado)
        )
        return db.query(consultaExistente, listOf(normalizado)).firstOrNull()
            ?: throw IllegalStateException("No se confirmó el alta en el catálogo. Actualiza antes de repetirla.")
    }

    /**
     * An empty value or one equal to the stored value skips the check, so a vehicle keeps an old
     * value that no longer appears in the catalog.
     */
    private fun validarCatalogo(campo: String, valor: String, anterior: String) {
        if (valor.isEmpty() || valor == anterior) return
        val nombreTabla = tabla(campo)
        require(db.query("SELECT id FROM $nombreTabla WHERE UPPER(TRIM(nombre))=%s LIMIT 1", listOf(valor)).isNotEmpty()) {
            "Selecciona $campo desde su buscador."
        }
    }

    /**
     * `id` 0 creates a vehicle and a positive `id` updates one; the return value is the vehicle
     * id.
     */
    fun guardar(
        id: Long, casa: Long, miembro: Long, placas: String, tipo: String,
        marca: String, modelo: String, color: String, foto: ByteArray?
    ): Long {
        val u = propietario(casa)
        validarCasa(casa)
        // Separators are stripped before validation: ' abc-12 3' becomes 'ABC123'. Non-ASCII
        // letters survive the filter but fail the regex.
        val placa = placas.trim().uppercase().filter { it.isLetterOrDigit() }
        val catalogo = listOf(marca, modelo, color).map { it.trim().uppercase() }
        require(placa.matches(Regex("[A-Z0-9]{4,12}"))) { "Escribe una placa válida de 4 a 12 letras o números." }
        require(tipo in listOf("auto", "moto") && catalogo.none { it.length > 80 } && miembro >= 0L) { "Revisa el tipo, la marca, el modelo y el color." }
        require(foto == null || foto.size <= 600_000) { "La fotografía es demasiado grande." }
        // For an update, `detalle` also proves that the caller can see the vehicle.
        val actual = if (id > 0L) detalle(id) else emptyMap()
        if (id != 0L) require(actual.texto("idpropiedad").toLong() == casa) { "El vehículo debe conservar su casa. Consulta a administración para cambiarlo." }
        if (miembro > 0L) require(miembros(casa).any { it.texto("id").toLong() == miembro }) { "Selecciona una persona activa de esta misma casa." }
        listOf("marca", "modelo", "color").forEachIndexed { indice, campo ->
            validarCatalogo(campo, catalogo[indice], actual.texto(campo).uppercase())
        }
        // Stored plates are compared with spaces and hyphens removed, matching the normalized
        // `placa`. The vehicle's own id is excluded so it does not collide with itself.
        require(db.query(
            "SELECT v.id FROM cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad " +
                "WHERE p.idcoto=%s AND v.id<>%s AND REPLACE(REPLACE(UPPER(TRIM(v.placas)),' ',''),'-','')=%s LIMIT 1",
            listOf(coto, id, placa)
        ).isEmpty()) { "Esta placa ya está registrada en la comunidad. Solicita a administración revisar su vínculo." }
        // Member 0 is stored as NULL.
        val miembroSql = if (miembro > 0L) miembro else null
        // The order of `datos` must follow the placeholders: member, plate, marca, modelo, color,
        // tipo, optional photo, then the WHERE values.
        val datos = mutableListOf<Any?>(miembroSql, placa, catalogo[0], catalogo[1], catalogo[2], tipo)
        if (id == 0L) {
            // Photos are stored as Base64 text, and a missing photo on insert becomes the encoding
            // of an empty array.
            datos.add(Base64.getEncoder().encodeToString(foto ?: ByteArray(0)))
            datos.addAll(listOf(casa, coto, u.titular))
            // INSERT…SELECT inserts nothing unless the house is active and owned by `u.titular`.
            // New vehicles start with `autorizado` 0.
            val alta = db.execute(
                "INSERT INTO cotos_vehiculos(idpropiedad,idmiembro,placas,marca,modelo,color,tipo,fotovehiculo,autorizado) " +
                    "SELECT p.id,%s,%s,%s,%s,%s,%s,%s,0 FROM cotos_propiedades p " +
                    "WHERE p.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1",
                datos
            )
            require(alta.filas == 1 && alta.insertID > 0L) { "No se confirmó el alta. Actualiza la lista antes de repetirla." }
            return alta.insertID
        }
        // The photo column is set only when a new photo is supplied, so an update without one
        // keeps the stored image.
        val fotoSql = if (foto == null) "" else ",v.fotovehiculo=%s"
        foto?.let { datos.add(Base64.getEncoder().encodeToString(it)) }
        datos.addAll(listOf(id, casa, coto, u.titular))
        db.execute(
            "UPDATE cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad " +
                "SET v.idmiembro=%s,v.placas=%s,v.marca=%s,v.modelo=%s,v.color=%s,v.tipo=%s$fotoSql " +
                "WHERE v.id=%s AND p.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1",
            datos
        )
        // Reads the row back to confirm the plate and member; a NULL `idmiembro` compares as 0.
        val guardado = detalle(id)
        require(guardado.texto("placas") == placa && (guardado.texto("idmiembro").toLongOrNull() ?: 0L) == miembro) {
            "No se confirmó el cambio. Actualiza antes de repetirlo."
        }
        return id
    }

    // Conserva la casa y el identificador histórico en la cola administrativa
    // antes de borrar el registro; el enlace opcional evita perder el TAG si la
    // captura inicial nunca llegó a tener un vínculo normalizado.
    // Devuelve false si el vehículo tenía TAG y no se pudo respaldar.
    fun eliminar(id: Long): Boolean {
        val actual = detalle(id)
        // The owner is resolved from the stored house, so an admin deletes with the owner's id.
        val u = propietario(actual.texto("idpropiedad").toLong())
        // A backup is attempted only when a tag id or code exists. Any failure becomes false
        // through `runCatching`, and the delete still proceeds.
        val respaldada = if ((actual.texto("idtag").toLongOrNull() ?: 0L) > 0L || actual.texto("tag_acceso").isNotBlank()) {
            runCatching {
                // `codigo` prefers the trimmed code from the tag table and falls back to the
                // vehicle's `tag_acceso`.
                require(db.execute(
                    "INSERT INTO cotos_vehiculos_bajas(idcoto,idvehiculo,idpropiedad,idcliente,idtag,codigo) " +
                        "SELECT p.idcoto,v.id,p.id,p.idcliente,COALESCE(v.idtag,0),COALESCE(NULLIF(TRIM(t.codigo),''),TRIM(v.tag_acceso),'') " +
                        "FROM cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad " +
                        "LEFT JOIN cotos_tags t ON t.id=v.idtag AND t.idcoto=p.idcoto " +
                        "WHERE v.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1 ON DUPLICATE KEY UPDATE idvehiculo=VALUES(idvehiculo)",
                    listOf(id, coto, u.titular)
                ).error == null)
            }.isSuccess
        } else true
        val baja = db.execute(
            "DELETE v FROM cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad " +
                "WHERE v.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1",
            listOf(id, coto, u.titular)
        )
        // The delete is accepted when one row was removed or when the vehicle is already gone.
        // This lookup omits `activo`, so a vehicle on a house that is now inactive still counts as
        // present and makes the check throw.
        require(baja.filas == 1 || db.query(
            "SELECT v.id FROM cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad " +
                "WHERE v.id=%s AND p.idcoto=%s AND p.idcliente=%s",
            listOf(id, coto, u.titular)
        ).isEmpty()) {
            "No se confirmó la baja. Actualiza la lista."
        }
        // The result reports only the backup outcome, since a failed delete has already thrown.
        return respaldada
    }
}
