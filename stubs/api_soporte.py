"""Replacement of the maker's support directory (GET https://soporte.example/api/soporte/index.php, used by
SoporteActivity): answers {"ok":true,"personal":[{nombre,cargo,tipoSoporte,horarioAtencion,telefono,fotoBase64}]}
with the people that stubs/soporte.json lists for the requested producto (read on each request, so edits show
at once); a product with no list gets an empty one, any other method or path is refused."""
import json
import os

import comun

HOSTS = ["soporte.example"]
DATOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "soporte.json")
CAMPOS = ("nombre", "cargo", "tipoSoporte", "horarioAtencion", "telefono", "fotoBase64")


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta != "/api/soporte/index.php":
        return None
    if metodo != "GET":
        return comun.respuesta({"ok": False, "mensaje": "Método no permitido."}, 405)
    producto = (consulta.get("producto") or [""])[0]
    with open(DATOS, encoding="utf-8") as f:
        personal = json.load(f).get(producto, [])
    return comun.respuesta({"ok": True, "personal": [{c: str(p.get(c, "")) for c in CAMPOS} for p in personal[:100]]})
