/*
 * Speaks the MySQL wire protocol over byte I/O from Plataforma calls, which also compute the hash
 * digests. execute connects on first use, inlines the parameters into a COM_QUERY and turns the
 * reply into JSON text. conectar, resultados and errorServidor read framed packets through paquete
 * and parse them with Lector. The fields secuencia and estado carry the packet sequence id and the
 * last server status word between calls, so packets must be read and written in protocol order. A
 * failure that is not a server SQL error closes the channel, and the next execute reconnects.
 */
package mx.com.belvera.app

import java.io.ByteArrayOutputStream
import java.sql.SQLException
import java.util.Base64
import mx.com.belvera.app.sql.Plataforma
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente MySQL propio sobre las operaciones de [Plataforma] (protocolo cliente/servidor 4.1):
 * saludo v10, acceso con mysql_native_password o caching_sha2_password, COM_QUERY con los
 * parámetros sustituidos en el cliente y resultados de texto (los binarios en Base64). Los errores
 * del servidor llevan su número en el mensaje y en [SQLException.getErrorCode]; un plugin de acceso
 * que no habla o un servidor que exige TLS dan los textos con los que SqlDirectoAndroid pasa a JDBC.
 */
class MySqlAndroidClient(private val plataforma: Plataforma) {
    /**
     * Set only after the handshake ends with an OK packet; cerrar clears it.
     */
    var conectado: Boolean = false; private set
    /**
     * comando resets this to 0, escribir increments it, and paquete sets it to the received id
     * plus one, so the reply to a greeting with id 0 goes out with id 1.
     */
    private var secuencia = 0
    /**
     * Taken from the last OK or EOF packet; resultados loops on its 0x0008 bit and literal picks
     * its quoting from its 0x0200 bit.
     */
    private var estado = 0

    /** Lectura: arreglo JSON de filas por etiqueta de columna. Escritura: {"filas","insertID"}. */
    fun execute(configJson: String, sql: String, paramsJson: String, isWrite: Boolean): String {
        if (!conectado) conectar(JSONObject(configJson))
        try {
            // 0x03 is the COM_QUERY command byte; the server receives plain SQL text with no
            // placeholders left.
            comando(0x03, sustituir(sql, JSONArray(paramsJson)).toByteArray(Charsets.UTF_8))
            val r = resultados()
            // For example, an INSERT that added 2 rows with auto id 17 returns
            // {"filas":2,"insertID":17}.
            return if (isWrite) JSONObject().put("filas", r.filas).put("insertID", r.insertId).toString() else r.datos.toString()
        } catch (e: SQLException) {
            // Un error del servidor deja el canal en orden, salvo los que lo cierran (sqlState 08).
            if (e.sqlState?.startsWith("08") == true) cerrar()
            throw e
        } catch (e: Exception) {
            // I/O errors, malformed packets or a parameter mismatch may leave the stream
            // mid-packet, so the connection is dropped first.
            cerrar(); throw e
        }
    }

    /** COM_PING: true si el servidor responde; si no, cierra para que la siguiente operación reconecte. */
    fun comprobar(): Boolean = try {
        // 0x0e is COM_PING, and an OK reply starts with byte 0; when not connected, && yields
        // false without sending anything.
        conectado && run { comando(0x0e, ByteArray(0)); paquete()[0].toInt() == 0 }
    } catch (e: Exception) { false }.also { if (!it) cerrar() }

    fun cerrar() {
        // COM_QUIT is tried only on a live session and any error is ignored, so closing does not
        // throw.
        if (conectado) runCatching { comando(0x01, ByteArray(0)) }
        conectado = false
        // Runs even when conectado is false, so a socket left by a failed handshake is also
        // released.
        runCatching { plataforma.call("mysqlClose", "{}") }
    }

    private fun conectar(cfg: JSONObject) {
        try {
            plataforma.call("mysqlOpen", JSONObject().put("host", cfg.getString("host")).put("port", cfg.getInt("puerto")).toString())
            // A greeting whose first byte is 0xFF is an error packet sent in place of the
            // handshake.
            val saludo = Lector(paquete())
            val version = saludo.u8()
            if (version == 0xFF) throw errorServidor(saludo)
            // Skips the null-terminated server version and the 4-byte connection id.
            saludo.cadena(); saludo.saltar(4)
            val parte1 = saludo.bytes(8)
            saludo.saltar(1)
            var capacidades = saludo.u16().toLong()
            var plugin = "mysql_native_password"
            var semilla = parte1
            if (saludo.quedan() > 0) {
                // Skips the charset byte, stores the status word and puts the upper 16 capability
                // bits above the lower ones.
                saludo.saltar(1); estado = saludo.u16(); capacidades = capacidades or (saludo.u16().toLong() shl 16)
                val largo = saludo.u8(); saludo.saltar(10)
                // The second seed part is cut to 12 bytes, dropping its trailing zero. With a
                // stated length of 21, 13 bytes are read and 12 are kept, which gives a 20-byte
                // seed.
                if (capacidades and SECURE != 0L) semilla = parte1 + saludo.bytes(maxOf(13, largo - 8)).copyOf(12)
                if (capacidades and PLUGIN != 0L && saludo.quedan() > 0) plugin = saludo.cadena()
            }
            // Only flags that the server also offers are kept, so the reply claims nothing the
            // greeting left out.
            val propias = (1L or 2 or 4 or 8 or PROTOCOLO41 or 0x2000 or SECURE or 0x20000 or 0x40000 or PLUGIN or LENENC) and capacidades
            val usuario = cfg.getString("usuario").toByteArray(Charsets.UTF_8)
            val clave = cfg.optString("clave")
            val token = firma(plugin, clave, semilla)
            val respuesta = ByteArrayOutputStream().apply {
                entero(propias, 4); entero(MAX_PAQUETE, 4); write(45); write(ByteArray(23))
                write(usuario); write(0)
                // With the length-encoded flag the token length goes out as a lenenc integer;
                // otherwise it is a single byte.
                if (propias and LENENC != 0L) lenenc(token.size.toLong()) else write(token.size)
                write(token)
                write(cfg.getString("baseDatos").toByteArray(Charsets.UTF_8)); write(0)
                if (propias and PLUGIN != 0L) { write(plugin.toByteArray()); write(0) }
            }.toByteArray()
            escribir(respuesta)
            while (true) {
                val p = paquete()
                when (p[0].toInt() and 0xFF) {
                    // OK packet: skips the header, affected rows and insert id to reach the status
                    // word, then leaves the loop.
                    0x00 -> { estado = Lector(p).run { saltar(1); lenenc(); lenenc(); u16() }; break }
                    0xFF -> throw errorServidor(Lector(p)).let {
                        if (it.errorCode == 3159) SQLException("El servidor exige TLS para conectarse.", it.sqlState, it.errorCode) else it
                    }
                    0xFE -> {
                        // Cambio de plugin: nombre y nueva semilla.
                        val cambio = Lector(p).apply { saltar(1) }
                        if (cambio.quedan() == 0) throw SQLException("autenticación SQL no compatible (mysql_old_password)", "28000")
                        plugin = cambio.cadena()
                        // The new seed is cut to 20 bytes to drop its trailing zero; the reply
                        // continues the sequence from the switch packet.
                        escribir(firma(plugin, clave, cambio.bytes(cambio.quedan()).copyOf(20)))
                    }
                    // 0x01 carries more auth data; its second byte is 3 when fast caching_sha2
                    // authentication succeeded and 4 when full authentication is needed.
                    0x01 -> when (p.getOrNull(1)?.toInt()) {
                        3 -> Unit // caching_sha2_password: acceso rápido aceptado; sigue el OK.
                        4 -> throw SQLException("El servidor exige TLS para el acceso completo de caching_sha2_password.", "28000")
                        else -> throw SQLException("autenticación SQL no compatible ($plugin)", "28000")
                    }
                    else -> throw SQLException("Respuesta de acceso MySQL inesperada.", "08S01")
                }
            }
            plataforma.call("mysqlAuthenticated", "{}")
            conectado = true
        } catch (e: Exception) {
            cerrar(); throw e
        }
    }

    private fun firma(plugin: String, clave: String, semilla: ByteArray): ByteArray {
        // An empty password gets an empty token whatever the plugin.
        if (clave.isEmpty()) return ByteArray(0)
        val c = clave.toByteArray(Charsets.UTF_8)
        return when (plugin) {
            "mysql_native_password" -> xor(digest("SHA-1", c), digest("SHA-1", semilla + digest("SHA-1", digest("SHA-1", c))))
            "caching_sha2_password" -> xor(digest("SHA-256", c), digest("SHA-256", digest("SHA-256", digest("SHA-256", c)) + semilla))
            else -> throw SQLException("autenticación SQL no compatible ($plugin)", "28000")
        }
    }

    private fun digest(algoritmo: String, datos: ByteArray): ByteArray =
        b64(JSONObject(plataforma.call("digest", JSONObject().put("algorithm", algoritmo).put("data", Base64.getEncoder().encodeToString(datos)).toString())).getString("data"))

    private fun xor(a: ByteArray, b: ByteArray) = ByteArray(a.size) { (a[it].toInt() xor b[it].toInt()).toByte() }

    private class Resultado(val datos: JSONArray, val filas: Long, val insertId: Long)

    /** Lee la respuesta completa (todos los resultados de un CALL); devuelve el primer conjunto de filas y el primer OK. */
    private fun resultados(): Resultado {
        /**
         * Later result sets and OK packets of a multi-result reply are still read, so the stream
         * stays aligned.
         */
        var datos: JSONArray? = null
        var filas = -1L; var insertId = 0L
        do {
            val p = paquete()
            val l = Lector(p)
            when (p[0].toInt() and 0xFF) {
                0x00 -> {
                    l.saltar(1)
                    val f = l.lenenc(); val id = l.lenenc(); estado = l.u16()
                    if (filas < 0) { filas = f; insertId = id }
                }
                0xFF -> throw errorServidor(l)
                0xFB -> throw SQLException("El servidor pidió un archivo local; no se permite.", "HY000")
                else -> {
                    // Any other first byte is a column count, and each column definition comes in
                    // its own packet.
                    val columnas = (0 until l.lenenc().toInt()).map { Columna(Lector(paquete())) }
                    paquete() // EOF tras las columnas
                    val filasLeidas = JSONArray()
                    while (true) {
                        val f = paquete()
                        val primero = f[0].toInt() and 0xFF
                        // 0xFE with fewer than 9 bytes is EOF; a longer packet is a row whose
                        // first value has an 8-byte length prefix. Skipping 3 bytes passes the
                        // header and warning count.
                        if (primero == 0xFE && f.size < 9) { estado = Lector(f).run { saltar(3); u16() }; break }
                        if (primero == 0xFF) throw errorServidor(Lector(f))
                        val lf = Lector(f)
                        filasLeidas.put(JSONObject().apply { columnas.forEach { put(it.nombre, it.valor(lf)) } })
                    }
                    if (datos == null) datos = filasLeidas
                }
            }
        } while (estado and 0x0008 != 0)
        /**
         * filas stays -1 when no OK packet arrived, as after a plain SELECT, and is reported as 0.
         */
        return Resultado(datos ?: JSONArray(), maxOf(filas, 0), insertId)
    }

    private class Columna(l: Lector) {
        val nombre: String
        private val binario: Boolean
        private val entero: Boolean
        init {
            // Skips catalog, schema, table and original table; the name follows, then the original
            // name and the length of the fixed fields.
            repeat(4) { l.texto() }
            nombre = l.texto(); l.texto(); l.lenenc()
            val charset = l.u16(); l.saltar(4)
            val tipo = l.u8()
            // Charset 63 marks binary data, so blob and string types with it are returned as
            // Base64 rather than decoded as UTF-8.
            binario = charset == 63 && tipo in setOf(0x0f, 0xf9, 0xfa, 0xfb, 0xfc, 0xfd, 0xfe)
            entero = tipo in setOf(1, 2, 3, 8, 9, 13)
        }
        fun valor(l: Lector): Any {
            val crudo = l.lenencBytes() ?: return JSONObject.NULL
            if (binario) return Base64.getEncoder().encodeToString(crudo)
            val texto = String(crudo, Charsets.UTF_8)
            // Integer text such as "42" becomes 42L; text that does not fit a Long, such as an
            // unsigned value above Long.MAX_VALUE, stays a string.
            return if (entero) texto.toLongOrNull() ?: texto else texto
        }
    }

    private fun errorServidor(l: Lector): SQLException {
        // After the 0xFF marker: a 2-byte little-endian code, an optional '#' with a 5-character
        // SQLSTATE, then the message to the end.
        l.saltar(1)
        val codigo = l.u16()
        var sqlState = "HY000"
        if (l.quedan() > 0 && l.mirar() == '#'.code) { l.saltar(1); sqlState = String(l.bytes(5)) }
        val mensaje = String(l.bytes(l.quedan()), Charsets.UTF_8)
        // Conexión terminada por el servidor (apagado, KILL, inactividad): cuenta como corte.
        if (codigo in setOf(1053, 1927, 4031)) sqlState = "08S01"
        return SQLException("Error MySQL $codigo ($sqlState): $mensaje", sqlState, codigo)
    }

    /** Sustituye cada ? fuera de comillas y comentarios por su valor como literal SQL. */
    private fun sustituir(sql: String, p: JSONArray): String {
        // n counts the parameters used so far; comilla holds the open quote character and
        // comentario the text that ends the current comment.
        val s = StringBuilder(sql.length + 16)
        var i = 0; var n = 0; var comilla: Char? = null; var comentario: String? = null
        while (i < sql.length) {
            val c = sql[i]; val sig = sql.getOrNull(i + 1)
            when {
                comentario != null -> { s.append(c); if (comentario == "\n" && c == '\n' || comentario == "*/" && c == '*' && sig == '/') { if (comentario == "*/") { s.append('/'); i++ }; comentario = null } }
                // A backslash copies the next character too, so an escaped quote does not end the
                // literal.
                comilla != null -> { s.append(c); if (c == '\\' && sig != null) { s.append(sig); i++ } else if (c == comilla) comilla = null }
                c == '\'' || c == '"' || c == '`' -> { comilla = c; s.append(c) }
                // A double dash opens a comment only when whitespace follows, so 5--3 is not
                // treated as a comment.
                c == '#' || c == '-' && sig == '-' && sql.getOrNull(i + 2)?.isWhitespace() == true -> { comentario = "\n"; s.append(c) }
                c == '/' && sig == '*' -> { comentario = "*/"; s.append("/*"); i++ }
                // Parameters are taken in order and running out throws. For "SELECT '?', ?" with
                // [5], only the second ? changes, giving "SELECT '?', 5".
                c == '?' -> s.append(literal(if (n < p.length()) p.get(n++) else throw IllegalArgumentException("La cantidad de parámetros SQL no coincide con la consulta.")))
                else -> s.append(c)
            }
            i++
        }
        return s.toString()
    }

    private fun literal(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "NULL"
        is Boolean -> if (v) "1" else "0"
        is Number -> v.toString()
        else -> if (estado and 0x0200 != 0) "'" + v.toString().replace("'", "''") + "'"
        else buildString {
            append('\'')
            for (c in v.toString()) append(when (c) {
                '\u0000' -> "\\0"; '\n' -> "\\n"; '\r' -> "\\r"; '\\' -> "\\\\"; '\'' -> "\\'"; '"' -> "\\\""; '\u001a' -> "\\Z"
                else -> c
            })
            append('\'')
        }
    }

    private fun comando(tipo: Int, datos: ByteArray) {
        secuencia = 0
        escribir(byteArrayOf(tipo.toByte()) + datos)
    }

    /** Escribe un paquete (partido en trozos de 16 MiB − 1 si hace falta). */
    private fun escribir(datos: ByteArray) {
        var desde = 0
        do {
            // A payload of exactly 0xFFFFFF bytes goes out as one full chunk plus an empty chunk,
            // because the reader keeps reading while chunks are full.
            val largo = minOf(MAX_TROZO, datos.size - desde)
            val trozo = ByteArray(4 + largo)
            // The header is a 3-byte little-endian length followed by the sequence id.
            trozo[0] = largo.toByte(); trozo[1] = (largo shr 8).toByte(); trozo[2] = (largo shr 16).toByte(); trozo[3] = secuencia.toByte()
            System.arraycopy(datos, desde, trozo, 4, largo)
            secuencia = (secuencia + 1) and 0xFF
            plataforma.call("mysqlWrite", JSONObject().put("data", Base64.getEncoder().encodeToString(trozo)).toString())
            desde += largo
        } while (largo == MAX_TROZO)
    }

    /** Lee un paquete completo, uniendo los trozos de 16 MiB − 1. */
    private fun paquete(): ByteArray {
        val salida = ByteArrayOutputStream()
        do {
            val cabecera = leer(4)
            val largo = (cabecera[0].toInt() and 0xFF) or ((cabecera[1].toInt() and 0xFF) shl 8) or ((cabecera[2].toInt() and 0xFF) shl 16)
            secuencia = ((cabecera[3].toInt() and 0xFF) + 1) and 0xFF
            salida.write(leer(largo))
        } while (largo == MAX_TROZO)
        // An empty payload has no first byte for callers to inspect, so it counts as a broken
        // connection.
        if (salida.size() == 0) throw SQLException("Paquete MySQL vacío.", "08S01")
        return salida.toByteArray()
    }

    private fun leer(n: Int): ByteArray =
        if (n == 0) ByteArray(0) else b64(JSONObject(plataforma.call("mysqlRead", JSONObject().put("count", n).toString())).getString("data"))

    private fun b64(s: String) = Base64.getDecoder().decode(s)

    private fun ByteArrayOutputStream.entero(v: Long, bytes: Int) { for (i in 0 until bytes) write((v shr (8 * i)).toInt() and 0xFF) }
    /**
     * Below 251 a value takes one byte; otherwise a 0xFC, 0xFD or 0xFE marker is followed by 2, 3
     * or 8 little-endian bytes, so 300 is written as FC 2C 01.
     */
    private fun ByteArrayOutputStream.lenenc(v: Long) {
        when {
            v < 251 -> write(v.toInt())
            v < 65536 -> { write(0xFC); entero(v, 2) }
            v < 16777216 -> { write(0xFD); entero(v, 3) }
            else -> { write(0xFE); entero(v, 8) }
        }
    }

    /**
     * Reads little-endian from the start of one packet; reading past the end raises the array's
     * index exception, which execute handles by closing.
     */
    private class Lector(private val b: ByteArray) {
        private var i = 0
        fun quedan() = b.size - i
        fun mirar() = b[i].toInt() and 0xFF
        fun u8() = b[i++].toInt() and 0xFF
        fun u16() = u8() or (u8() shl 8)
        fun saltar(n: Int) { i += n }
        fun bytes(n: Int) = b.copyOfRange(i, i + n).also { i += n }
        /**
         * Reads up to the next zero byte, or to the end if there is none, and moves past the
         * terminator.
         */
        fun cadena(): String { val fin = (i until b.size).firstOrNull { b[it].toInt() == 0 } ?: b.size; return String(b, i, fin - i, Charsets.UTF_8).also { i = minOf(fin + 1, b.size) } }
        fun lenenc(): Long = when (val c = u8()) {
            0xFC -> u16().toLong()
            0xFD -> (u16() or (u8() shl 16)).toLong()
            0xFE -> (0 until 8).fold(0L) { a, k -> a or (u8().toLong() shl (8 * k)) }
            else -> c.toLong()
        }
        /**
         * A 0xFB lead byte is SQL NULL, which valor turns into JSONObject.NULL.
         */
        fun lenencBytes(): ByteArray? = if (mirar() == 0xFB) { i++; null } else bytes(lenenc().toInt())
        fun texto() = String(lenencBytes() ?: ByteArray(0), Charsets.UTF_8)
    }

    private companion object {
        const val PROTOCOLO41 = 0x200L
        const val SECURE = 0x8000L
        const val PLUGIN = 0x80000L
        const val LENENC = 0x200000L
        const val MAX_PAQUETE = 0x1000000L
        /**
         * The largest payload that one packet header can state; a chunk of exactly this size means
         * another chunk follows.
         */
        const val MAX_TROZO = 0xFFFFFF
    }
}
