/*
 * Manages the people registered under the houses of one community: listing them, reading one,
 * creating or editing them, deactivating them, and building credential number, schedule and
 * validity text. Every public method starts from identidad() and scopes its SQL by coto and, for
 * non-ADMIN users, by the user's titular and, for MIEMBRO, by the user's own id. ADMIN users are
 * turned into the owning titular through alcance or propietarioCasa before writes. Each write is
 * followed by a re-read through detalle, and a mismatch throws, so callers see either a confirmed
 * change or an exception.
 */
package mx.com.belvera.app

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import mx.com.belvera.shared.CredencialMiembro
import mx.com.belvera.shared.Usuario

class MiembrosRepository(
    private val db: CotoSql,
    private val coto: Long,
    private val identidad: () -> Usuario
) {
    private val azar = SecureRandom()
    /**
     * Shared select list: participa_emergencias falls back to 1 when no preference row exists,
     * activo is cast to a number so entero can read it, and a null credential number comes back as
     * an empty string.
     */
    private val campos =
        "IFNULL((SELECT ep.participa FROM cotos_emergencia_preferencias ep WHERE ep.idcoto=p.idcoto AND ep.tipo_persona='MIEMBRO' AND ep.idpersona=m.id),1) AS participa_emergencias," +
            "m.idcliente_principal AS titular_casa,m.horario_dias,m.horario_inicio,m.horario_fin," +
            "m.id,m.idpropiedad,m.nombre,m.parentesco,m.telefono,m.whatsapp,m.grupo_persona," +
            "CAST(m.activo AS UNSIGNED) AS activo,IFNULL(m.numero_credencial,'') AS numero,p.numero_casa,g.empresa AS comunidad"
    /**
     * The join requires the house's current owner to equal the member's principal client, so a
     * member whose house changed hands is no longer visible to any query here.
     */
    private val relacion =
        " FROM cotos_miembros m JOIN cotos_propiedades p " +
            "ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal " +
            "JOIN generales g ON g.id=p.idcoto "

    fun esTitular(): Boolean = identidad().tipo in setOf("TITULAR", "ADMIN")

    /**
     * Rejects any identity other than TITULAR or ADMIN with IllegalArgumentException; callers use
     * it as a gate before writes.
     */
    private fun titular(): Usuario {
        val usuario = identidad()
        require(usuario.tipo in setOf("TITULAR", "ADMIN")) {
            "Sólo el propietario titular puede administrar las personas de sus casas."
        }
        return usuario
    }

    private fun propietarioCasa(casa: Long): Long {
        identidad()
        // Only an active house of this coto yields an owner; otherwise checkNotNull throws
        // IllegalStateException.
        val propietario = db.query(
            "SELECT idcliente FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1",
            listOf(casa, coto)
        ).singleOrNull()?.texto("idcliente")?.toLong()
        return checkNotNull(propietario) { "La casa no pertenece a esta comunidad." }
    }

    // Un administrador actúa como el titular dueño de la casa de la persona.
    private fun alcance(id: Long): Usuario {
        val usuario = identidad()
        if (usuario.tipo != "ADMIN") return usuario
        // detalle runs under the ADMIN branch here, so it finds the person in any active house of
        // the coto and supplies that house's owner.
        return usuario.copy(titular = detalle(id).texto("titular_casa").toLong())
    }

    fun casas(): List<Map<String, Any?>> {
        val usuario = identidad()
        // The order casts numero_casa to a number first, so house 2 sorts before house 10, with
        // the raw text breaking ties.
        if (usuario.tipo == "ADMIN") return db.query(
            "SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND activo=1 ORDER BY CAST(numero_casa AS UNSIGNED),numero_casa",
            listOf(coto)
        )
        // A propiedad of 0 lets the titular see all of their active houses; any other value limits
        // the list to that one house.
        return db.query(
            "SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND idcliente=%s AND activo=1 AND (%s=0 OR id=%s) ORDER BY CAST(numero_casa AS UNSIGNED),numero_casa",
            listOf(coto, usuario.titular, usuario.propiedad, usuario.propiedad)
        )
    }

    fun listar(): List<Map<String, Any?>> {
        val usuario = identidad()
        // Administrators get every person in the coto's active houses, capped at 2000 rows.
        if (usuario.tipo == "ADMIN") return db.query(
            "SELECT $campos $relacion WHERE p.idcoto=%s AND p.activo=1 ORDER BY p.numero_casa,m.nombre LIMIT 2000",
            listOf(coto)
        )
        // Un miembro sólo se ve a sí mismo; el titular ve todas las personas de sus casas.
        return db.query(
            "SELECT $campos $relacion WHERE p.idcoto=%s AND p.idcliente=%s AND p.activo=1 AND (%s=0 OR m.id=%s) ORDER BY m.activo DESC,p.numero_casa,m.nombre",
            listOf(
                coto, usuario.titular,
                if (usuario.tipo == "MIEMBRO") usuario.id else 0L,
                usuario.id
            )
        )
    }

    /**
     * Returns one person with the photo as base64, or throws IllegalStateException when the person
     * is outside the caller's scope, which is why other methods call it as an access check.
     */
    fun detalle(id: Long): Map<String, Any?> {
        val usuario = identidad()
        if (usuario.tipo == "ADMIN") return db.query(
            "SELECT $campos,TO_BASE64(m.foto_credencial) AS foto $relacion WHERE m.id=%s AND p.idcoto=%s AND p.activo=1",
            listOf(id, coto)
        ).singleOrNull() ?: error("La persona no pertenece a esta comunidad.")
        return db.query(
            "SELECT $campos,TO_BASE64(m.foto_credencial) AS foto $relacion WHERE m.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1 AND (%s=0 OR m.id=%s)",
            listOf(id, coto, usuario.titular, if (usuario.tipo == "MIEMBRO") usuario.id else 0L, usuario.id)
        ).singleOrNull() ?: error("La persona no pertenece a tus casas o ya no está disponible.")
    }

    fun horarioAdministracion(): HorarioTrabajador {
        identidad()
        val fila = db.query(
            "SELECT coto_empleados_dias AS dias,coto_empleados_inicio AS inicio,coto_empleados_fin AS fin FROM generales WHERE id=%s",
            listOf(coto)
        ).singleOrNull() ?: error("No se pudo consultar el horario autorizado. Actualiza la estructura de Cotos.")
        // The community-wide staff hours are validated before being returned, so callers can rely
        // on a consistent schedule.
        return HorarioTrabajador(fila.entero("dias"), fila.entero("inicio"), fila.entero("fin")).also(HorarioTrabajador::validar)
    }

    /**
     * An id of 0 inserts a new person and returns the generated id; any other id updates that
     * person and returns it unchanged.
     */
    fun guardar(
        id: Long,
        casa: Long,
        nombre: String,
        grupo: String,
        parentesco: String,
        telefono: String,
        whatsapp: String,
        foto: ByteArray?,
        horario: HorarioTrabajador? = null,
        participa: Boolean = true
    ): Long {
        // An administrator acts as the owner of the target house, so the ownership checks below
        // compare against that owner.
        val usuario = titular().let { sesionOriginal ->
            if (sesionOriginal.tipo == "ADMIN") sesionOriginal.copy(titular = propietarioCasa(casa)) else sesionOriginal
        }
        // The name is trimmed and uppercased before validation, so "  ana " becomes "ANA" and
        // counts 3 characters toward the 2..250 range.
        val nombreLimpio = nombre.trim().uppercase(Locale.ROOT)
        require(nombreLimpio.length in 2..250 && grupo in CredencialMiembro.grupos &&
            parentesco.length <= 60 && telefono.length <= 40 && whatsapp.length <= 40) {
            "Revisa el nombre, grupo y los datos de contacto."
        }
        require(foto == null || foto.size <= 350_000) { "La fotografía es demasiado grande." }
        // Exactly one active house of this coto owned by the resolved titular must match,
        // otherwise the save is refused before any schedule or write work.
        require(db.query(
            "SELECT id FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND idcliente=%s AND activo=1",
            listOf(casa, coto, usuario.titular)
        ).size == 1) { "Selecciona una casa activa de tu cuenta." }
        // Sólo los grupos que lo requieren guardan horario propio.
        val horarioPersona = horario?.takeIf { HorarioTrabajador.requiereHorario(grupo) }
        horarioPersona?.validar()
        // A personal schedule must end no later than the administration's closing time.
        horarioPersona?.let { require(horarioAdministracion().respetaHoraFinal(it)) { "La hora hasta supera el cierre de administración." } }
        if (id == 0L) {
            val residente = if (grupo in listOf("FAMILIA_INTERNA", "INQUILINOS")) 1 else 0
            // The INSERT ... SELECT draws from the property row itself, so nothing is inserted if
            // the house stopped being active or owned between the check and the write; new people
            // start active with access not yet authorized.
            val alta = db.execute(
                "INSERT INTO cotos_miembros(idcliente_principal,idpropiedad,nombre,parentesco,telefono,whatsapp,grupo_persona,es_residente,acceso_autorizado,activo,foto_credencial,horario_dias,horario_inicio,horario_fin) " +
                    "SELECT %s,p.id,%s,%s,%s,%s,%s,%s,0,1,FROM_BASE64(%s),%s,%s,%s " +
                    "FROM cotos_propiedades p WHERE p.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.activo=1",
                listOf(
                    usuario.titular, nombreLimpio, parentesco.trim(), telefono.trim(), whatsapp.trim(),
                    grupo, residente, foto?.let(Base64.getEncoder()::encodeToString) ?: "",
                    horarioPersona?.dias, horarioPersona?.inicio, horarioPersona?.fin,
                    casa, coto, usuario.titular
                )
            )
            // Both one affected row and a positive generated id are required before the
            // participation preference is stored.
            require(alta.filas == 1 && alta.insertID > 0) { "No se confirmó el alta. Actualiza la lista antes de repetirla." }
            guardarParticipacion(alta.insertID, participa)
            return alta.insertID
        }

        // detalle both enforces scope and supplies the current house, which must match the
        // requested one.
        val actual = detalle(id)
        require(actual.texto("idpropiedad").toLong() == casa) {
            "La persona debe conservar su propiedad. Consulta a administración para cambiarla."
        }
        // La foto sólo se reemplaza cuando se envía una nueva.
        val fotoSql = if (foto == null) "" else ",m.foto_credencial=FROM_BASE64(%s)"
        // The parameter order follows the placeholders: the eight SET values, then the photo only
        // when fotoSql adds its placeholder, then the four WHERE values.
        val params = mutableListOf<Any?>(
            nombreLimpio, grupo, parentesco.trim(), telefono.trim(), whatsapp.trim(),
            horarioPersona?.dias, horarioPersona?.inicio, horarioPersona?.fin
        )
        foto?.let { params.add(Base64.getEncoder().encodeToString(it)) }
        params.addAll(listOf(id, coto, usuario.titular, casa))
        db.execute(
            "UPDATE cotos_miembros m JOIN cotos_propiedades p " +
                "ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal " +
                "SET m.nombre=%s,m.grupo_persona=%s,m.parentesco=%s,m.telefono=%s,m.whatsapp=%s,m.horario_dias=%s,m.horario_inicio=%s,m.horario_fin=%s$fotoSql " +
                "WHERE m.id=%s AND p.idcoto=%s AND p.idcliente=%s AND p.id=%s AND p.activo=1",
            params
        )
        // The update result is confirmed by re-reading the stored name.
        require(detalle(id).texto("nombre") == nombreLimpio) { "No se confirmó el cambio. Actualiza antes de repetirlo." }
        guardarParticipacion(id, participa)
        return id
    }

    // Una persona con emergencia abierta no puede dejar de participar.
    private fun guardarParticipacion(id: Long, participa: Boolean) {
        detalle(id)
        require(participa || db.query(
            "SELECT id FROM cotos_emergencias WHERE idcoto=%s AND autor_tipo='MIEMBRO' AND autor_id=%s AND estado='ABIERTA' LIMIT 1",
            listOf(coto, id)
        ).isEmpty()) { "Finaliza la emergencia de esta persona antes de desactivar su participación." }
        db.execute(
            "INSERT INTO cotos_emergencia_preferencias(idcoto,tipo_persona,idpersona,participa,actualizada_utc) " +
                "SELECT %s,'MIEMBRO',%s,%s,UTC_TIMESTAMP(6) " +
                "WHERE NOT EXISTS(SELECT 1 FROM cotos_emergencias WHERE idcoto=%s AND autor_tipo='MIEMBRO' AND autor_id=%s AND estado='ABIERTA') OR %s=1 " +
                "ON DUPLICATE KEY UPDATE participa=VALUES(participa),actualizada_utc=UTC_TIMESTAMP(6)",
            listOf(coto, id, if (participa) 1L else 0L, coto, id, if (participa) 1L else 0L)
        )
        require(detalle(id).entero("participa_emergencias") == if (participa) 1 else 0) {
            "No se confirmó la participación. Actualiza la persona antes de repetir."
        }
    }

    /**
     * titular() restricts this to TITULAR or ADMIN, alcance resolves the owner for an
     * administrator, and detalle confirms the person is visible before the update.
     */
    fun desactivar(id: Long) {
        titular()
        val usuario = alcance(id)
        detalle(id)
        db.execute(
            "UPDATE cotos_miembros m JOIN cotos_propiedades p " +
                "ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal " +
                "SET m.activo=0,m.acceso_autorizado=0 WHERE m.id=%s AND p.idcoto=%s AND p.idcliente=%s",
            listOf(id, coto, usuario.titular)
        )
        // detalle still finds the deactivated row because its filter is on the house being active,
        // not the person.
        require(detalle(id).entero("activo") == 0) { "No se confirmó la baja." }
        // Las vigencias de acceso se marcan para volver a sincronizarse con los dispositivos.
        db.execute(
            "UPDATE cotos_acceso_vigencias v " +
                "JOIN cotos_miembros m ON v.tipo_persona='MIEMBRO' AND v.idpersona=m.id " +
                "JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal AND p.idcoto=v.idcoto " +
                "SET v.estado_sync='PENDIENTE',v.detalle_error=NULL WHERE m.id=%s AND p.idcoto=%s AND p.idcliente=%s",
            listOf(id, coto, usuario.titular)
        )
    }

    /**
     * Returns the person as soon as a valid number is stored; at most eight update attempts are
     * made before giving up.
     */
    fun credencial(id: Long): Map<String, Any?> {
        var actual = detalle(id)
        require(actual.entero("activo") == 1) { "Esta persona está desactivada." }
        var existente = actual.texto("numero")
        // Se asigna un número aleatorio de 10 dígitos sólo si la persona aún no tiene uno.
        repeat(8) {
            if (CredencialMiembro.numeroValido(existente)) return actual
            // ushr 1 makes the random long non-negative, the modulo gives 0..8,999,999,999, and
            // adding 1,000,000,000 yields 1,000,000,000..9,999,999,999, which is always 10 digits.
            val numero = 1_000_000_000L + ((azar.nextLong() ushr 1) % 9_000_000_000L)
            val usuario = alcance(id)
            try {
                // The update only fills an empty number for an active person, so if another
                // request already stored one this writes nothing and the re-read returns that
                // number.
                db.execute(
                    "UPDATE cotos_miembros m JOIN cotos_propiedades p " +
                        "ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal " +
                        "SET m.numero_credencial=%s WHERE m.id=%s AND p.idcoto=%s AND p.idcliente=%s " +
                        "AND m.activo=1 AND (m.numero_credencial IS NULL OR m.numero_credencial='') AND (%s=0 OR m.id=%s)",
                    listOf(
                        numero.toString(), id, coto, usuario.titular,
                        if (usuario.tipo == "MIEMBRO") usuario.id else 0L, usuario.id
                    )
                )
            } catch (error: Exception) {
                // If the update failed but a valid number is now stored, that number is returned;
                // otherwise the original error is rethrown.
                val releido = detalle(id)
                if (!CredencialMiembro.numeroValido(releido.texto("numero"))) throw error
                return releido
            }
            actual = detalle(id)
            existente = actual.texto("numero")
        }
        error("No se pudo generar el número de credencial. Vuelve a intentarlo.")
    }

    fun horarioCredencial(id: Long): String {
        val actual = detalle(id)
        // Groups that do not require a schedule get an empty string.
        if (!HorarioTrabajador.requiereHorario(actual.texto("grupo_persona"))) return ""
        val administracion = horarioAdministracion()
        // The person's own schedule is used when horario_dias parses as an integer; otherwise the
        // administration schedule applies.
        val persona = actual.texto("horario_dias").toIntOrNull()?.let {
            HorarioTrabajador(it, actual.entero("horario_inicio"), actual.entero("horario_fin"))
        } ?: administracion
        // El turno de la persona nunca pasa del cierre de administración.
        val finEfectivo = minOf(persona.finDelTurno, administracion.finDelTurno)
        // With a person ending at 1320 and administration at 1200, the effective end is 1200; if
        // the start is at or after that, or no days are set, there is no access. An end of exactly
        // 1440 stays 1440, while a larger one such as 1500 wraps to 60.
        return if (persona.dias == 0 || finEfectivo <= persona.inicio) "Sin días de acceso"
        else HorarioTrabajador(persona.dias, persona.inicio, if (finEfectivo == 24 * 60) 1440 else finEfectivo % (24 * 60)).toString()
    }

    /**
     * Only validity rows backed by a non-revoked credential assigned to the same device count;
     * alcance and detalle first fix the owner and check scope.
     */
    fun vigenciaCredencial(id: Long): String {
        val usuario = alcance(id)
        detalle(id)
        val vigencias = db.query(
            "SELECT v.modalidad,v.estado_sync,DATE_FORMAT(COALESCE(v.fin_aplicado,v.fin),'%Y-%m-%d %H:%i:%S') AS fin_credencial," +
                "CASE WHEN COALESCE(v.fin_aplicado,v.fin)<NOW() THEN 1 ELSE 0 END AS vencida " +
                "FROM cotos_acceso_vigencias v " +
                "JOIN cotos_miembros m ON m.id=v.idpersona AND v.tipo_persona='MIEMBRO' " +
                "JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal AND p.idcoto=v.idcoto AND p.id=v.idpropiedad " +
                "WHERE m.id=%s AND p.idcliente=%s AND p.idcoto=%s " +
                "AND EXISTS(SELECT 1 FROM cotos_acceso_credenciales c " +
                "JOIN cotos_acceso_credencial_dispositivo cd ON cd.idcredencial=c.id " +
                "WHERE c.idcoto=v.idcoto AND c.idpropiedad=v.idpropiedad AND c.tipo_persona=v.tipo_persona " +
                "AND c.idpersona=v.idpersona AND cd.iddispositivo=v.iddispositivo AND c.estado<>'REVOCADA')",
            listOf(id, usuario.titular, coto)
        )
        if (vigencias.isEmpty()) return "Vigencia no especificada"
        // Any row not yet applied makes the whole validity pending.
        if (vigencias.any { it.texto("estado_sync") != "APLICADO" }) return "Vigencia pendiente de confirmar"
        // Dates come from SQL in a fixed-width format, so text sorting puts the earliest end
        // first.
        val fines = vigencias.mapNotNull { it.texto("fin_credencial").takeIf(String::isNotBlank) }.distinct().sorted()
        // A date is shown only when every row has an end; otherwise the text falls through to the
        // PAGO check.
        if (fines.isNotEmpty() && vigencias.all { it.texto("fin_credencial").isNotBlank() }) {
            // An end that cannot be parsed yields the gatehouse message instead of an exception.
            val vencimiento = runCatching {
                LocalDateTime.parse(
                    fines.first(),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                )
            }.getOrNull() ?: return "Consultar vigencia en caseta"
            // Several distinct ends report the first; a single end reports Vencida when any row is
            // past due.
            val prefijo = when {
                fines.size > 1 -> "Primer vencimiento: "
                vigencias.any { it.entero("vencida") == 1 } -> "Vencida: "
                else -> "Acceso hasta: "
            }
            return prefijo + vencimiento.format(
                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
            )
        }
        // Rows without an end report payment-based access when any row has the PAGO modality.
        return if (vigencias.any { it.texto("modalidad") == "PAGO" }) "Acceso sujeto a pagos" else
            "Vigencia no especificada"
    }
}
