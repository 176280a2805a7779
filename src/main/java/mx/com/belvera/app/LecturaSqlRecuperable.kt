package mx.com.belvera.app

import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.sql.SQLException

/**
 * Clasificación de qué sentencias y qué fallos permiten reintentar una lectura SQL.
 */
object LecturaSqlRecuperable {

    /** Indica si [sql] es una sola lectura SELECT sin efectos secundarios. */
    fun permite(sql: String): Boolean {
        // Uppercasing makes the prefix and keyword checks case-insensitive. Only one trailing ';'
        // is removed.
        val s = sql.trim().removeSuffix(";").uppercase()
        // A tab, newline or '*' right after SELECT is rejected.
        if (!s.startsWith("SELECT ")) return false
        // A ';' left after that means several statements. ':=' assigns a variable.
        if (';' in s || ":=" in s) return false
        val negadas = Regex(
            "\\b(INTO|OUTFILE|DUMPFILE|FOR\\s+UPDATE|LOCK\\s+IN|GET_LOCK|RELEASE_LOCK|" +
                "SLEEP|BENCHMARK|LOAD_FILE|LAST_INSERT_ID)\\b",
        )
        return !negadas.containsMatchIn(s)
    }

    /** Indica si [error] o alguna de sus causas (hasta ocho niveles) es un corte de conexión. */
    fun esCorte(error: Throwable): Boolean {
        var actual: Throwable? = error
        repeat(8) {
            val causa = actual ?: return false
            if (causa is SocketException || causa is SocketTimeoutException ||
                causa is EOFException
            ) {
                return true
            }
            // SQLState class 08 is a connection exception.
            if (causa is SQLException && (causa.sqlState ?: "").startsWith("08")) return true
            actual = causa.cause
        }
        return false
    }
}
