package mx.com.belvera.app

import android.content.Context

/**
 * Teléfonos administrativos de la comunidad (cotos_telefono_administrativos): cada uno es el JID de un
 * teléfono con su nombre, su rol y si atiende llamadas y/o chat. Los ids se usan negativos como extremo
 * de una conversación o llamada.
 */
object TelefonoAdministrativo {
    /** La app funciona como teléfono administrativo: guarda su teléfono y ninguna sesión de residente. */
    fun soloApp(c: Context): Boolean {
        val vault = Vault(c)
        val cfg = vault.cargar() ?: return false
        return vault.cargarAcceso(cfg) == null && vault.cargarTelefono(cfg) != null
    }

    /** Los teléfonos a los que se puede llamar o escribir, sin el propio. */
    fun directorio(tel: TelefonoRepo, coto: Long): List<Map<String, Any?>> = tel.db.query(
        "SELECT id,nombre,rol,llamadas,chat FROM cotos_telefono_administrativos WHERE idcoto=%s AND activo=1 AND (llamadas=1 OR chat=1) AND COALESCE(jid,'')<>%s ORDER BY nombre,id",
        listOf(coto, tel.chat.jid),
    )

    /** La fila de este teléfono (por su JID); lanza si no está dado de alta. */
    fun validar(tel: TelefonoRepo, coto: Long): Map<String, Any?> = tel.db.query(
        "SELECT * FROM cotos_telefono_administrativos WHERE idcoto=%s AND activo=1 AND BINARY jid=BINARY %s",
        listOf(coto, tel.chat.jid),
    ).singleOrNull() ?: throw IllegalArgumentException("Este teléfono no está dado de alta como teléfono administrativo.")

    /** modulo: "chat" o "llamadas"; lanza si ese teléfono no lo atiende. */
    fun destino(tel: TelefonoRepo, coto: Long, id: Long, modulo: String): Map<String, Any?> = tel.db.query(
        "SELECT id,nombre,rol,jid FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND (%s='chat' AND chat=1 OR %s='llamadas' AND llamadas=1)",
        listOf(id, coto, modulo, modulo),
    ).singleOrNull() ?: throw IllegalArgumentException("Ese teléfono administrativo no está disponible.")

    fun destinos(tel: TelefonoRepo, coto: Long, id: Long, modulo: String): List<String> =
        listOf(destino(tel, coto, id, modulo).texto("jid")).filter { it.isNotBlank() }
}
