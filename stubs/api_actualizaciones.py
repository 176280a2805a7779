"""Replacement of the maker's update catalogue (GET https://actualizaciones.example/descargas/version.json?t=<ms>,
read by ActualizacionCoto.comprobar): answers the newest version published in stubs/versiones.json
({"package": ..., "versiones": {"<n.n[.n[.n]]>": "<changes>"}}; publish a version by adding it there) as
{"package", "version", "apk": "https://apps.example/descargas/EasyCoto-<version>.apk", "changes"};
404 when none is published."""
import json
import os
import re

import comun

HOSTS = ["actualizaciones.example"]
DATOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "versiones.json")


def orden(version):
    # Missing parts count as 0, as VersionCoto.comparar reads them ("1.2" == "1.2.0").
    partes = [int(p) for p in version.split(".")]
    return partes + [0] * (4 - len(partes))


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta != "/descargas/version.json":
        return None
    with open(DATOS, encoding="utf-8") as f:
        datos = json.load(f)
    versiones = [v for v in datos["versiones"] if re.fullmatch(r"[0-9]+(\.[0-9]+){1,3}", v)]
    if metodo != "GET" or not versiones:
        return comun.respuesta({"ok": False, "mensaje": "No hay versiones publicadas."}, 404)
    ultima = max(versiones, key=orden)
    return comun.respuesta({"package": datos["package"], "version": ultima,
                            "apk": "https://apps.example/descargas/EasyCoto-%s.apk" % ultima,
                            "changes": datos["versiones"][ultima]})
