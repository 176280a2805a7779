/*
 * Returns the repository's ice result as a JSONObject, with no further processing.
 */
package mx.com.belvera.app

import org.json.JSONObject

fun obtenerIce(tel: TelefonoRepo): JSONObject = tel.ice()
