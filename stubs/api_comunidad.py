"""Replacement of the maker's emergencies service (POST https://api.comunidad.example/cotos/comunidad/index.php,
used by EmergenciasRepo): a JSON body {coto, persona, tipo_persona, servidor, clave, accion, ...} answered with
{"ok": true, ...} or {"ok": false, "mensaje": ...}. The person is checked against the community's database with the
app's own login checks (TITULAR, MIEMBRO or ADMIN and its clave); houses, names and the participation
(cotos_emergencia_preferencias) come from there, and each emergency is also a row of cotos_emergencias (author and
estado), as the app's SQL reads them. Messages, locations, closings and the community notices are kept in memory
while the server runs. Actions: inicio, historial, detalle, activar, mensaje, cerrar, ubicacion, preferencia,
publicar, retirar. The pushes the real service sends (cotos_emergencia) are not sent here."""
import datetime
import json
import re
import threading

import comun

HOSTS = ["api.comunidad.example"]
RUTA = "/cotos/comunidad/index.php"
HEX = re.compile(r"[a-f0-9]{32}")
PIN = ("BINARY LOWER(CONVERT(AES_DECRYPT({}.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))"
       "=BINARY LOWER(CONVERT(%s USING utf8mb4))")
PERSONAS = {
    "TITULAR": ("SELECT c.id,c.nombre,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND " + PIN.format("c")
                + " LIMIT 1", lambda p: [p["persona"], p["clave"]]),
    "MIEMBRO": ("SELECT m.id,m.nombre,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad "
                "FROM cotos_miembros m WHERE m.id=%s AND m.activo=1 AND " + PIN.format("m") + " LIMIT 1",
                lambda p: [p["persona"], p["clave"]]),
    "ADMIN": ("SELECT e.id,e.nombre,0 AS titular,0 AS propiedad FROM cotos_admin_app a JOIN empleados e ON e.id=a.idempleado "
              "WHERE a.idcoto=%s AND a.activo=1 AND COALESCE(e.noactivado,0)=0 AND e.id=%s AND "
              "BINARY LOWER(TRIM(CONVERT(AES_DECRYPT(e.codigo,'CLAVE_AES_EMPLEADO') USING utf8mb4)))"
              "=BINARY LOWER(TRIM(CONVERT(%s USING utf8mb4))) LIMIT 1", lambda p: [p["coto"], p["persona"], p["clave"]]),
}
CANDADO = threading.Lock()
EMERGENCIAS = {}   # id -> emergency (coto, author, house, state, location, messages)
EVENTOS = {}       # id -> community notice (coto, titulo, detalle, hasta, retirado)
SECUENCIA = [0]


class Rechazo(Exception):
    def __init__(self, mensaje, status=400):
        super().__init__(mensaje)
        self.status = status


def ahora():
    return datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)


def texto_utc(t):
    return t.strftime("%Y-%m-%d %H:%M:%S") if t else None


def consulta(db, sql, parametros):
    with db.cursor() as c:
        c.execute(comun.sustituir(db, sql, parametros))
        return comun.filas(c) if c.description else c.lastrowid


def persona(db, p):
    """Who asks: the app's login check of the stored session, then the houses and the participation."""
    sql, parametros = PERSONAS.get(p.get("tipo_persona"), (None, None))
    if not sql or not p.get("servidor") or int(p.get("coto") or 0) <= 0:
        raise Rechazo("Sesión no válida.", 403)
    fila = next(iter(consulta(db, sql, parametros(p))), None)
    if not fila:
        raise Rechazo("Tu sesión ya no es válida. Vuelve a entrar.", 403)
    casas = [] if p["tipo_persona"] == "ADMIN" else consulta(
        db, "SELECT p.id,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS numero_casa FROM cotos_propiedades p "
            "WHERE p.idcoto=%s AND p.idcliente=%s AND p.activo=1 AND (%s=0 OR p.id=%s) ORDER BY p.id",
        [p["coto"], fila["titular"], fila["propiedad"], fila["propiedad"]])
    participa = consulta(db, "SELECT participa FROM cotos_emergencia_preferencias WHERE idcoto=%s AND tipo_persona=%s "
                             "AND idpersona=%s", [p["coto"], p["tipo_persona"], p["persona"]])
    return {"tipo": p["tipo_persona"], "id": int(p["persona"]), "nombre": fila["nombre"], "casas": casas,
            "admin": p["tipo_persona"] == "ADMIN", "participa": not participa or int(participa[0]["participa"]) == 1}


def emergencia(p, quien):
    e = EMERGENCIAS.get(str(p.get("id")))
    if not e or e["coto"] != int(p["coto"]):
        raise Rechazo("La emergencia no existe.", 404)
    return e, (e["autor_tipo"], e["autor_id"]) == (quien["tipo"], quien["id"])


def resumen(e):
    u = "%.6f, %.6f" % (e["latitud"], e["longitud"]) if e["latitud"] is not None else "Sin ubicación"
    atendida = texto_utc(e["cerrada"]) + (" · " + e["motivo_cierre"] if e["motivo_cierre"] else "") if e["cerrada"] else None
    return {"id": e["id"], "casa": e["casa"], "numero": e["casa"], "estado": e["estado"], "cierre_tipo": e["cierre_tipo"],
            "creada_utc": texto_utc(e["creada"]), "creada": texto_utc(e["creada"]), "autor": e["autor_nombre"],
            "autor_nombre": e["autor_nombre"], "ubicacion": u, "atendida": atendida}


def accion(db, p):
    quien, coto, a = persona(db, p), int(p["coto"]), p.get("accion")
    de_coto = sorted((e for e in EMERGENCIAS.values() if e["coto"] == coto), key=lambda e: e["creada"], reverse=True)
    if a == "inicio":
        eventos = [{"id": v["id"], "titulo": v["titulo"], "detalle": v["detalle"]} for v in sorted(
            EVENTOS.values(), key=lambda v: v["creado"], reverse=True)
            if v["coto"] == coto and not v["retirado"] and v["hasta"] > ahora()]
        return {"participa": quien["participa"], "casas": quien["casas"], "admin": quien["admin"], "eventos": eventos,
                "emergencias": [resumen(e) for e in de_coto if e["estado"] == "ABIERTA"]}
    if a == "historial":
        return {"emergencias": [resumen(e) for e in de_coto]}
    if a == "preferencia":
        participa = bool(p.get("participa"))
        if not participa and any(e["estado"] == "ABIERTA" and (e["autor_tipo"], e["autor_id"]) == (quien["tipo"], quien["id"])
                                 for e in de_coto):
            raise Rechazo("Finaliza tu emergencia antes de dejar de participar.", 409)
        consulta(db, "INSERT INTO cotos_emergencia_preferencias(idcoto,tipo_persona,idpersona,participa,actualizada_utc) "
                     "VALUES (%s,%s,%s,%s,UTC_TIMESTAMP(6)) ON DUPLICATE KEY UPDATE participa=VALUES(participa),"
                     "actualizada_utc=UTC_TIMESTAMP(6)", [coto, quien["tipo"], quien["id"], 1 if participa else 0])
        return {}
    if a in ("publicar", "retirar"):
        if not quien["admin"]:
            raise Rechazo("Sólo la administración publica y retira avisos del coto.", 403)
        if a == "retirar":
            v = EVENTOS.get(str(p.get("id")))
            if not v or v["coto"] != coto:
                raise Rechazo("El aviso no existe.", 404)
            v["retirado"] = True
            return {}
        titulo, detalle, horas = str(p.get("titulo", "")).strip(), str(p.get("detalle", "")).strip(), p.get("horas")
        if not HEX.fullmatch(str(p.get("id"))) or not titulo or not detalle or not isinstance(horas, int) or not 1 <= horas <= 720:
            raise Rechazo("Completa título, detalles y duración de 1 a 720 horas.")
        EVENTOS.setdefault(p["id"], {"id": p["id"], "coto": coto, "titulo": titulo[:180], "detalle": detalle[:4000],
                                     "creado": ahora(), "hasta": ahora() + datetime.timedelta(hours=horas), "retirado": False})
        return {}
    if a == "activar":
        casa = int(p.get("casa", -1))
        casas = {int(c["id"]): c["numero_casa"] for c in quien["casas"]}
        if not quien["participa"]:
            raise Rechazo("Activa tu participación en emergencias para usar SOS.", 403)
        if not HEX.fullmatch(str(p.get("id"))) or not (casa in casas or (casa == 0 and quien["admin"])):
            raise Rechazo("Elige una casa tuya para solicitar ayuda.")
        e = EMERGENCIAS.get(p["id"])
        if e is None:
            idfila = consulta(db, "INSERT INTO cotos_emergencias(idcoto,autor_tipo,autor_id,estado) VALUES (%s,%s,%s,'ABIERTA')",
                              [coto, quien["tipo"], quien["id"]])
            e = EMERGENCIAS[p["id"]] = {
                "id": p["id"], "fila": idfila, "coto": coto, "casa": casas.get(casa, "Administración"), "autor_tipo": quien["tipo"],
                "autor_id": quien["id"], "autor_nombre": quien["nombre"], "estado": "ABIERTA", "cierre_tipo": None,
                "motivo_cierre": "", "creada": ahora(), "cerrada": None, "latitud": None, "longitud": None,
                "precision_m": None, "ubicacion_utc": None, "mensajes": []}
        elif (e["autor_tipo"], e["autor_id"]) != (quien["tipo"], quien["id"]):
            raise Rechazo("Identificador de emergencia en uso.", 409)
        return {"emergencia": {"id": e["id"], "estado": e["estado"]}}
    e, autor = emergencia(p, quien)
    abierta = e["estado"] == "ABIERTA"
    lectura = autor or quien["admin"] or (abierta and quien["participa"])
    if a == "detalle":
        datos = {k: e[k] for k in ("id", "estado", "cierre_tipo", "motivo_cierre", "casa", "autor_nombre", "latitud",
                                   "longitud", "precision_m")}
        datos.update(ubicacion_utc=texto_utc(e["ubicacion_utc"]), creada_utc=texto_utc(e["creada"]),
                     segundos_activa=int((ahora() - e["creada"]).total_seconds()))
        desde = int(p.get("desde") or 0)
        return {"emergencia": datos, "es_autor": autor, "lectura": lectura, "puede_cerrar": abierta and (autor or quien["admin"]),
                "mensajes": [m for m in e["mensajes"] if m["secuencia"] > desde] if lectura else []}
    if a == "mensaje":
        texto = str(p.get("texto", "")).strip()
        if not abierta or not lectura:
            raise Rechazo("El chat de esta emergencia no está disponible.", 403)
        if not HEX.fullmatch(str(p.get("mensaje_id"))) or not 1 <= len(texto) <= 2000:
            raise Rechazo("Escribe de 1 a 2000 caracteres.")
        if all(m["id"] != p["mensaje_id"] for m in e["mensajes"]):
            SECUENCIA[0] += 1
            casa = e["casa"] if autor else (quien["casas"][0]["numero_casa"] if quien["casas"] else "Administración")
            e["mensajes"].append({"id": p["mensaje_id"], "secuencia": SECUENCIA[0], "autor_nombre": quien["nombre"],
                                  "casa": casa, "texto": texto, "creado_utc": texto_utc(ahora())})
        return {}
    if a == "ubicacion":
        la, lo, pr = float(p.get("latitud")), float(p.get("longitud")), float(p.get("precision", 10000.0))
        if not autor or not abierta:
            raise Rechazo("Sólo quien activó la emergencia comparte su ubicación mientras sigue abierta.", 403)
        if not (-90 <= la <= 90 and -180 <= lo <= 180):
            raise Rechazo("Ubicación inválida.")
        e.update(latitud=la, longitud=lo, precision_m=pr, ubicacion_utc=ahora())
        return {}
    if a == "cerrar":
        if abierta:
            if not (autor or quien["admin"]):
                raise Rechazo("Sólo quien activó la emergencia o la administración la finalizan.", 403)
            e.update(estado="CERRADA", cierre_tipo="ADMIN" if quien["admin"] and not autor else "AUTOR",
                     motivo_cierre=str(p.get("motivo", "")).strip()[:500], cerrada=ahora())
            consulta(db, "UPDATE cotos_emergencias SET estado='CERRADA' WHERE id=%s", [e["fila"]])
        return {}
    raise Rechazo("Acción desconocida.")


def atender(metodo, ruta, consulta_url, cuerpo, cabeceras):
    if ruta != RUTA:
        return None
    try:
        p = json.loads(cuerpo or b"{}") if metodo == "POST" else {}
        db = comun.conectar()
        try:
            with CANDADO:
                return comun.respuesta(dict(accion(db, p), ok=True))
        finally:
            db.close()
    except Rechazo as r:
        return comun.respuesta({"ok": False, "mensaje": str(r)}, r.status)
    except (ValueError, TypeError, KeyError):
        return comun.respuesta({"ok": False, "mensaje": "Solicitud inválida."}, 400)
