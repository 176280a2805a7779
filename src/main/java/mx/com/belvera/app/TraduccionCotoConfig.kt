/*
 * Holds the translation endpoint address as a compile-time constant.
 */
package mx.com.belvera.app

object TraduccionCotoConfig {
    const val URL = "https://api-backend.example/api/servicios/traduccion.php"
}
