/*
 * Forwards the message's data object, as text, to sdp with canal.
 */
package mx.com.belvera.app

import org.json.JSONObject

fun TelefonoActivity.enviarSdp(tel: TelefonoRepo, id: String, j: JSONObject) =
    tel.sdp(id, canal, j.getJSONObject("data").toString())
