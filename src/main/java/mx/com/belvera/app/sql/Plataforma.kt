package mx.com.belvera.app.sql

/**
 * Operaciones de la plataforma que usa el cliente SQL: recibe y devuelve objetos JSON en texto
 * (mysqlOpen, mysqlRead, mysqlWrite, mysqlTls, mysqlClose, mysqlAuthenticated, digest).
 */
interface Plataforma {
    fun call(operation: String, payload: String): String
}
