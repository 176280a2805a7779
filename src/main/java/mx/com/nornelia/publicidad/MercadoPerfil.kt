package mx.com.nornelia.publicidad

import android.content.Context

/**
 * Who uses the catalogue. The host app leaves it in the preferences "mercado_perfil": the
 * community's publicity key (`comunidad`), the user's own key (`propietario`) and type, both as
 * ComunidadAvisos prepares them in cotos_publicidad_*, and the optional moderation and root keys.
 */
class MercadoPerfil(val comunidad: String, val propietario: String, val tipoAutor: String,
                    val moderador: String = "", val rootApi: String = "", val soloPedidos: Boolean = false) {
    companion object {
        fun local(context: Context): MercadoPerfil {
            val p = context.getSharedPreferences("mercado_perfil", Context.MODE_PRIVATE)
            val propietario = p.getString("propietario", "").orEmpty()
            if (propietario.isBlank()) throw IllegalStateException("Entra a tu comunidad para usar el catálogo.")
            return MercadoPerfil(p.getString("comunidad", "").orEmpty(), propietario, p.getString("tipo_autor", "").orEmpty(),
                p.getString("moderador", "").orEmpty(), p.getString("root_api", "").orEmpty(), p.getBoolean("solo_pedidos", false))
        }
    }
}
