/*
 * Describes one database server connection that the app can store. validar checks it before use,
 * json writes every field, and leer rebuilds it, filling missing keys with the constructor
 * defaults.
 */
package mx.com.belvera.app

import org.json.JSONObject
import java.time.ZoneId
import java.util.UUID

/**
 * protegida is true for tipo NUBE in any letter case, or when RutaServidor.esNorneLiaCloud accepts
 * the host; a throw from that check counts as false. A protected resumen leaves out host, port and
 * database.
 */
data class ConexionMovil(val id: String = UUID.randomUUID().toString(), val tipo: String = "LOCAL", val grupo: Int = 0, val descripcion: String = "Servidor local", val host: String = "", val puerto: Int = 3307, val usuario: String = "root", val clave: String = "", val baseDatos: String = "nornelia", val zonaHoraria: String = "America/Mexico_City") { val protegida get() = tipo.equals("NUBE", true) || runCatching { RutaServidor.esNorneLiaCloud(host) }.getOrDefault(false); val resumen get() = if (protegida) "\u2601 $descripcion · Grupo $grupo" else "$descripcion · $host:$puerto · $baseDatos"
 /**
  * Checks run in order, and the first failure throws IllegalArgumentException. ZoneId.of is called
  * only for its throw: an unknown zone such as "Nowhere/City" raises DateTimeException.
  */
 fun validar() = apply { if (host.isBlank() || host.any { it.isWhitespace() || ";?#@".contains(it) }) throw IllegalArgumentException("Captura un servidor o IP válido."); if (puerto !in 1..65535) throw IllegalArgumentException("El puerto debe estar entre 1 y 65535."); if (usuario.isBlank() || baseDatos.isBlank()) throw IllegalArgumentException("Captura el usuario y la base de datos."); if (baseDatos.any { ";/?#".contains(it) }) throw IllegalArgumentException("Nombre de base de datos inválido."); ZoneId.of(zonaHoraria) }
 /**
  * Writes every constructor field under its own name, matching the keys that leer reads.
  */
 fun json(): JSONObject = JSONObject().put("id", id).put("tipo", tipo).put("grupo", grupo).put("descripcion", descripcion).put("host", host).put("puerto", puerto).put("usuario", usuario).put("clave", clave).put("baseDatos", baseDatos).put("zonaHoraria", zonaHoraria)
 /**
  * Each missing key falls back to the same default as the constructor, so a missing id gets a new
  * random UUID and a missing zonaHoraria reads as America/Mexico_City.
  */
 companion object { fun leer(j: JSONObject) = ConexionMovil(j.optString("id", UUID.randomUUID().toString()), j.optString("tipo", "LOCAL"), j.optInt("grupo"), j.optString("descripcion", "Servidor local"), j.optString("host"), j.optInt("puerto", 3307), j.optString("usuario", "root"), j.optString("clave"), j.optString("baseDatos", "nornelia"), j.optString("zonaHoraria", "America/Mexico_City")) } }
