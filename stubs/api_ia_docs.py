"""Stand-in for the documents AI service (host ia.docs.example, POST /cotos/documentos.php).

Not the real service: it reads no document and runs no model. It answers in the shape that
DocumentosRepository reads: {"ok": true, "texto": ""} for modo "texto" (reading still pending) and
{"ok": true, "respuesta": "..."} for a question ("consulta" or "resumen"); a bad request gets
{"ok": false, "mensaje": "..."}.
"""
import json

HOSTS = ["ia.docs.example"]


def _json(status, datos):
    return status, "application/json; charset=utf-8", json.dumps(datos, ensure_ascii=False).encode("utf-8")


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if metodo != "POST" or ruta != "/cotos/documentos.php":
        return None
    try:
        peticion = json.loads(cuerpo.decode("utf-8") if isinstance(cuerpo, (bytes, bytearray)) else cuerpo)
    except ValueError:
        return _json(400, {"ok": False, "mensaje": "Petición no válida."})
    pregunta = str(peticion.get("pregunta", "")).strip()
    if peticion.get("tipo") not in ("REGLAMENTO", "ASAMBLEA", "MANUAL") or not 3 <= len(pregunta) <= 1500:
        return _json(400, {"ok": False, "mensaje": "Petición no válida."})
    if peticion.get("modo") == "texto":
        return _json(200, {"ok": True, "texto": ""})
    documento = peticion.get("documento") or 0
    alcance = "documento %s" % documento if documento else "sección %s" % peticion["tipo"]
    return _json(200, {"ok": True, "respuesta": "Respuesta de prueba (%s, %s): %s" % (peticion.get("modo"), alcance, pregunta)})
