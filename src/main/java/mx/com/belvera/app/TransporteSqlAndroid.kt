/*
 * Gives an SQL client a raw socket transport through Plataforma.call, which takes an operation
 * name and a JSON payload. Byte data travels Base64-encoded in a "data" field. The expected order
 * is mysqlOpen, reads and writes for the handshake, optional mysqlTls, mysqlAuthenticated,
 * queries, then mysqlClose. The etapa field follows that progress so that end-of-stream and
 * timeout errors name the phase that failed.
 */
package mx.com.belvera.app

import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import mx.com.belvera.app.sql.Plataforma
import org.json.JSONObject

class TransporteSqlAndroid : Plataforma {
    private var socket: Socket? = null
    /**
     * Phase phrase placed into error messages; mysqlOpen, mysqlWrite and mysqlAuthenticated move
     * it forward.
     */
    private var etapa = "abrir la conexión TCP"

    /**
     * True only when a socket exists, has connected and has not been closed.
     */
    val abierto: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } == true

    /**
     * Lowers the read timeout to 2.5 s so the check fails fast, then restores the earlier value
     * (30 s if there is no socket) even if the check throws.
     */
    fun comprobar(cliente: MySqlAndroidClient): Boolean {
        val previo = socket?.soTimeout ?: 30_000
        socket?.soTimeout = 2_500
        return try { cliente.comprobar() } finally { socket?.soTimeout = previo }
    }

    override fun call(operation: String, payload: String): String {
        val request = JSONObject(payload)
        try {
        return when (operation) {
            "mysqlOpen" -> {
                runCatching { socket?.close() }
                socket = null
                etapa = "abrir la conexión TCP"
                val nuevo = Socket()
                // The socket is stored before connecting so that a connect timeout reaches the
                // catch below, which closes it.
                socket = nuevo
                nuevo.apply {
                    tcpNoDelay = true; keepAlive = true
                    connect(InetSocketAddress(request.getString("host"), request.getInt("port")), 10_000)
                    soTimeout = 30_000
                    etapa = "recibir el saludo de MySQL"
                }
                "{}"
            }
            "mysqlRead" -> {
                val count = request.getInt("count")
                // 16,777,215 is 2^24 − 1, the largest value a three-byte length holds; a count of
                // 0 returns empty data.
                require(count in 0..16_777_215)
                val input = socket?.getInputStream() ?: error("Conexión SQL cerrada")
                val bytes = ByteArray(count)
                var offset = 0
                // A single read may return fewer bytes than requested, so reading repeats until
                // count bytes have arrived.
                while (offset < count) {
                    val read = input.read(bytes, offset, count - offset)
                    if (read <= 0) throw EOFException("MySQL cerró la conexión durante $etapa")
                    offset += read
                }
                JSONObject().put("data", Base64.getEncoder().encodeToString(bytes)).toString()
            }
            "mysqlWrite" -> {
                // The first write after the greeting is taken as the login reply, so later
                // failures report the access phase.
                if (etapa == "recibir el saludo de MySQL") etapa = "confirmar el acceso a MySQL"
                val bytes = Base64.getDecoder().decode(request.getString("data"))
                socket?.getOutputStream()?.run { write(bytes); flush() } ?: error("Conexión SQL cerrada")
                "{}"
            }
            "mysqlTls" -> {
                val plain = socket ?: error("Conexión SQL cerrada")
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // Wraps the connected socket with autoClose set to true, so closing the TLS socket
                // also closes the plain one.
                val secure = factory.createSocket(plain, request.getString("host"), plain.port, true) as SSLSocket
                // With HTTPS identification, the handshake checks the server certificate against
                // the given host name.
                secure.sslParameters = secure.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                secure.soTimeout = 30_000
                // Replaced before the handshake so later reads and writes go through TLS, and so a
                // handshake timeout closes this socket.
                socket = secure
                secure.startHandshake()
                "{}"
            }
            "mysqlClose" -> { runCatching { socket?.close() }; socket = null; "{}" }
            "mysqlAuthenticated" -> { etapa = "consultar la base de datos"; "{}" }
            "digest" -> {
                // An algorithm name the platform does not support makes MessageDigest.getInstance
                // throw.
                val algorithm = request.getString("algorithm")
                val input = Base64.getDecoder().decode(request.getString("data"))
                JSONObject().put("data", Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(input))).toString()
            }
            else -> error("Operación de transporte SQL desconocida")
        }
        } catch (exception: SocketTimeoutException) {
            // Only timeouts are caught here: the socket is dropped and the message names the
            // phase, for example "El servidor no respondió al recibir el saludo de MySQL." Other
            // exceptions pass through unchanged.
            runCatching { socket?.close() }; socket = null
            throw SocketTimeoutException("El servidor no respondió al $etapa.")
        }
    }
}
