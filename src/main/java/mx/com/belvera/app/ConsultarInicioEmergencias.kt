/*
 * Delegates straight to the repository's inicio call, on the caller's thread.
 */
package mx.com.belvera.app

import org.json.JSONObject

internal fun consultarInicioEmergencias(repo: EmergenciasRepo): JSONObject = repo.inicio()
