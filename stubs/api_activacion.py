"""Replacement of the maker's activacion_apps.php (POST https://servicio.example/api/activacion_apps.php,
used by ActivacionServidor): {"accion":"canjear","codigo":10 digits,"dispositivo","producto":"BELVERA"}
redeems a code of stubs/activaciones.json (code -> connection in the keys ConexionMovil.leer reads; add
codes there; "activo": false turns one off) and answers {"ok":true,"conexion":{...}}; an unknown or
inactive code, or another product or action, gets {"ok":false,"mensaje":...}."""
import json
import os
import re

import comun

HOSTS = ["servicio.example"]
DATOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "activaciones.json")


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta != "/api/activacion_apps.php":
        return None
    pedido = json.loads(cuerpo or b"{}") if metodo == "POST" else {}
    codigo = str(pedido.get("codigo", ""))
    with open(DATOS, encoding="utf-8") as f:
        conexion = json.load(f).get(codigo) if re.fullmatch(r"[0-9]{10}", codigo) else None
    if pedido.get("accion") != "canjear" or pedido.get("producto") != "BELVERA" or not conexion or conexion.get("activo") is False:
        return comun.respuesta({"ok": False, "mensaje": "Código de conexión inválido o desactivado."})
    return comun.respuesta({"ok": True, "conexion": {k: v for k, v in conexion.items() if k != "activo"}})
