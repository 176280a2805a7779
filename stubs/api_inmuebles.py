"""Replacement of the maker's inmuebles service (POST https://servicio.example/api/inmuebles/index.php), which
ComunidadAvisos uses for the community board's notices. JSON {"accion": ...}; answers {"ok": true, ...} or
{"ok": false, "mensaje": ...}; a session cookie (inmuebles=...) is set by residente.entrar, and the other actions
answer 401 without it.
- residente.entrar {jid, clave_chat, propietario, comunidad, nombre}: the community key must be one of
  cotos_publicidad_configuracion and the owner key one of cotos_publicidad_usuarios of that community, the jid
  on the chat domain; opens a session for that jid in that community.
- registrar_dispositivo {dispositivo}: registers the session's phone for pushes: {ok, secreto, jid}.
- comunidad.avisar {destino, conversacion, mensaje_id}: the message must be stored in that conversation, written
  by the session's board profile (cotos_comunidad_perfiles by jid) to the profile of destino; a push
  (tipo "comunidad_mensaje", jid, conversacion, mensaje) is queued for each device registered by destino:
  {ok, dispositivos: n}. Firebase's cloud is not rebuilt: the queue is what it would carry.
Sessions, devices and queued pushes live in memory while the server runs."""
import json
import secrets

import comun

HOSTS = ["servicio.example"]
SESIONES = {}      # cookie -> {"jid", "idcoto"}
DISPOSITIVOS = {}  # jid -> {dispositivo: secreto}
PUSH = []          # pushes queued for delivery


def uno(sql, parametros):
    conexion = comun.conectar()
    try:
        with conexion.cursor() as cursor:
            cursor.execute(sql, parametros)
            return cursor.fetchone()
    finally:
        conexion.close()


def error(mensaje, status=200):
    return comun.respuesta({"ok": False, "mensaje": mensaje}, status)


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta != "/api/inmuebles/index.php":
        return None
    pedido = json.loads(cuerpo or b"{}") if metodo == "POST" else {}
    accion = pedido.get("accion")
    if accion == "residente.entrar":
        jid = str(pedido.get("jid", ""))
        fila = uno("SELECT c.idcoto FROM cotos_publicidad_configuracion c JOIN cotos_publicidad_usuarios u ON u.idcoto=c.idcoto "
                   "WHERE c.comunidad=%s AND u.propietario=%s", (pedido.get("comunidad"), pedido.get("propietario")))
        if not fila or not jid.endswith("@mensajeria.example") or not pedido.get("clave_chat"):
            return error("No se pudo activar el aviso para esta comunidad.")
        cookie = secrets.token_hex(16)
        SESIONES[cookie] = {"jid": jid, "idcoto": fila[0]}
        return comun.respuesta({"ok": True}) + ({"Set-Cookie": "inmuebles=%s; Path=/; HttpOnly" % cookie},)
    galleta = (cabeceras.get("Cookie") or "").strip()
    sesion = SESIONES.get(galleta.split("=", 1)[1]) if galleta.startswith("inmuebles=") else None
    if sesion is None:
        return error("Sesión vencida.", 401)
    if accion == "registrar_dispositivo":
        if not pedido.get("dispositivo"):
            return error("Falta el dispositivo.")
        secreto = secrets.token_hex(32)
        DISPOSITIVOS.setdefault(sesion["jid"], {})[pedido["dispositivo"]] = secreto
        return comun.respuesta({"ok": True, "secreto": secreto, "jid": sesion["jid"]})
    if accion == "comunidad.avisar":
        mensaje = uno("SELECT m.texto,m.nombre FROM cotos_comunidad_mensajes m "
                      "JOIN cotos_comunidad_perfiles a ON a.idcoto=m.idcoto AND a.actor=m.autor AND a.jid=%s "
                      "JOIN cotos_comunidad_perfiles d ON d.idcoto=m.idcoto AND d.actor=m.destino AND d.jid=%s "
                      "WHERE m.id=%s AND m.conversacion=%s AND m.idcoto=%s",
                      (sesion["jid"], pedido.get("destino"), pedido.get("mensaje_id"), pedido.get("conversacion"), sesion["idcoto"]))
        if not mensaje:
            return error("Mensaje no disponible.")
        dispositivos = DISPOSITIVOS.get(pedido["destino"], {})
        for dispositivo in dispositivos:
            PUSH.append({"dispositivo": dispositivo, "data": {"tipo": "comunidad_mensaje", "jid": pedido["destino"],
                         "conversacion": pedido["conversacion"], "mensaje": "%s: %s" % (mensaje[1], mensaje[0])}})
        return comun.respuesta({"ok": True, "dispositivos": len(dispositivos)})
    return error("Acción no válida.")
