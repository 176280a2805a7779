/*
 * Defines a contract for GET and POST requests returning JSONObject, with default timeouts.
 */
package mx.com.belvera.app

import org.json.JSONObject

interface HttpJson { fun get(url:String,timeoutMs:Int=8000): JSONObject; fun post(url:String,payload:JSONObject,timeoutMs:Int=30000): JSONObject }
