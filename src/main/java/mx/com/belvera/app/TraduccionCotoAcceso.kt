/*
 * Gets a session cookie for the translation service by posting the chat account's jid and chat
 * password as JSON, and caches it in process-wide state for an hour. The cache is tied to the
 * current account, so each call to the synchronized cookie method either returns the stored value
 * or logs in again.
 */
package mx.com.belvera.app

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object TraduccionCotoAcceso {
    /**
     * Cached cookie, the account key it belongs to, and its expiry time in epoch milliseconds;
     * empty and zero until the first successful login.
     */
    private var session = ""
    private var account = ""
    private var until = 0L

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun cookie(c: Context): String {
        val vault = Vault(c)
        val jid = ChatCoto(c, vault).jid
        val chatPassword = vault.claveChat()
        // The key holds the password's hash, not the password itself, so changing either the jid
        // or the password makes the cached cookie stale.
        val nextAccount = "$jid:${chatPassword.hashCode()}"
        if (session.isNotEmpty() && account == nextAccount && System.currentTimeMillis() < until) return session
        val connection = (URL("https://api-backend.example/api/servicios/index.php").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 3xx reply reaches the status check below and is
            // rejected like any other non-200 code.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 40_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { output ->
                val body = JSONObject()
                    .put("accion", "cliente.chat")
                    .put("jid", jid)
                    .put("clave_chat", chatPassword)
                    .toString()
                output.write(body.toByteArray(Charsets.UTF_8))
            }
            if (connection.responseCode != 200)
                throw IllegalArgumentException("Inicia sesión para traducir documentos.")
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            if (!JSONObject(response).optBoolean("ok"))
                throw IllegalArgumentException("No se pudo autenticar el traductor.")
            // Only the name=value part before the first ';' is kept; a missing header gives an
            // empty string, which fails the prefix check below.
            session = connection.getHeaderField("Set-Cookie")?.substringBefore(';').orEmpty()
            require(session.startsWith("ec_servicios="))
            // The account and expiry are recorded only once the cookie has passed the check; 60 *
            // 60 * 1000 = 3,600,000 ms.
            account = nextAccount
            until = System.currentTimeMillis() + 60 * 60 * 1000
            return session
        } finally { connection.disconnect() }
    }
}
