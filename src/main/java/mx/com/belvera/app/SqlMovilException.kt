/*
 * Exception carrying a message plus an optional cause, which defaults to null.
 */
package mx.com.belvera.app

class SqlMovilException(message: String, cause: Throwable? = null) : Exception(message, cause)
