"""Replacement of the maker's sql_cloud.php (POST https://servicio.example/api/sql_cloud.php, the route of
ModuloSqlCloudMovil for cloud hosts): runs the SQL the app sends on the local MariaDB with the user, key and
database it sends. Body: tipo_b64 ("CONSULTAR"|"EJECUTAR"), servidor_b64 ("localhost"), usuario_b64,
clave_b64, base_b64, sql_b64 (with %s placeholders), params_b64 (JSON array), all Base64 of UTF-8 text.
Answer: {"status":"success","data":[rows]} or {"status":"success","affected_rows":n,"insert_id":id};
a failure gives {"status":"error","message":...}."""
import base64
import json

import pymysql

import comun

HOSTS = ["servicio.example", "nimbo.example"]


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta != "/api/sql_cloud.php":
        return None
    if metodo != "POST":
        return comun.respuesta({"status": "error", "message": "Usa POST."}, 405)
    datos = json.loads(cuerpo or b"{}")
    campo = lambda k: base64.b64decode(datos.get(k + "_b64", "")).decode("utf-8")
    tipo = campo("tipo")
    if tipo not in ("CONSULTAR", "EJECUTAR") or campo("servidor") != "localhost":
        return comun.respuesta({"status": "error", "message": "Solicitud no válida."}, 400)
    try:
        conexion = comun.conectar(campo("usuario"), campo("clave"), campo("base"))
        with conexion, conexion.cursor() as cursor:
            afectadas = cursor.execute(comun.sustituir(conexion, campo("sql"), json.loads(campo("params") or "[]")))
            if tipo == "CONSULTAR":
                return comun.respuesta({"status": "success", "data": comun.filas(cursor)})
            return comun.respuesta({"status": "success", "affected_rows": afectadas, "insert_id": cursor.lastrowid})
    except (pymysql.err.MySQLError, IndexError, ValueError) as e:
        return comun.respuesta({"status": "error", "message": str(e)})
