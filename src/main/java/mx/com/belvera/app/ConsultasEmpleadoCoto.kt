/*
 * Builds the login and re-check queries for community administration staff, and rejects any result
 * that is not exactly one row.
 */
package mx.com.belvera.app

object ConsultasEmpleadoCoto {
    /**
     * The text ends in "AND " so each query appends its own condition. The coto value is always
     * first.
     */
    private const val CAMPOS = "SELECT e.id,e.nombre,a.idcoto AS empresa " +
        "FROM cotos_admin_app a " +
        "JOIN empleados e ON e.id=a.idempleado " +
        "WHERE a.idcoto=%s AND a.activo=1 AND COALESCE(e.noactivado,0)=0 AND "
    private const val CLAVE =
        "BINARY LOWER(TRIM(CONVERT(AES_DECRYPT(e.codigo,'CLAVE_AES_EMPLEADO') USING utf8mb4)))" +
            "=BINARY LOWER(TRIM(CONVERT(%s USING utf8mb4)))"

    /**
     * LIMIT 2 lets exigir see ambiguity: two employees matching the same name and key raise an
     * error instead of one being picked.
     */
    fun entrar(nombre: String, clave: String, coto: Long) = ConsultaPreparada(
        CAMPOS + "LOWER(TRIM(e.nombre))=LOWER(TRIM(%s)) AND $CLAVE LIMIT 2",
        listOf(coto, nombre.trim(), clave)
    )

    fun revalidar(id: Long, clave: String, coto: Long) = ConsultaPreparada(
        CAMPOS + "e.id=%s AND $CLAVE LIMIT 2",
        listOf(coto, id, clave)
    )

    /**
     * singleOrNull returns null both for no rows and for more than one row.
     */
    fun exigir(filas: List<Map<String, Any?>>): Map<String, Any?> =
        filas.singleOrNull()
            ?: throw EmpleadoCotoBloqueadoException(
                "El usuario no está habilitado como Administración de esta comunidad o su clave no es correcta."
            )
}
