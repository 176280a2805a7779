"""Helpers shared by the stub modules: the local MariaDB (Debian's python3-pymysql) and JSON answers.
Database settings (environment): BELVERA_DB_HOST=127.0.0.1 BELVERA_DB_PORT=3306 BELVERA_DB_NAME=belvera
BELVERA_DB_USER=belvera BELVERA_DB_CLAVE=belvera, as build/mariadb.sh makes them."""
import base64
import datetime
import json
import os

import pymysql


def conectar(usuario=None, clave=None, base=None):
    return pymysql.connect(
        host=os.environ.get("BELVERA_DB_HOST", "127.0.0.1"), port=int(os.environ.get("BELVERA_DB_PORT", "3306")),
        user=usuario or os.environ.get("BELVERA_DB_USER", "belvera"),
        password=clave if clave is not None else os.environ.get("BELVERA_DB_CLAVE", "belvera"),
        database=base or os.environ.get("BELVERA_DB_NAME", "belvera"), charset="utf8mb4", autocommit=True)


def respuesta(objeto, status=200):
    return status, "application/json; charset=utf-8", json.dumps(objeto, ensure_ascii=False).encode("utf-8")


def sustituir(conexion, sql, parametros):
    """Puts each parameter, escaped by the driver, in place of %s or ? (in order) or @pN (0-based) outside
    quotes and comments, as the app's ParametrosSql reads them; the rest of the text (e.g. '%Y') is kept."""
    salida, i, n, comilla = [], 0, 0, None
    while i < len(sql):
        c, sig = sql[i], sql[i + 1:i + 2]
        if comilla:
            salida.append(c)
            if c == "\\" and sig:
                salida.append(sig); i += 1
            elif c == comilla:
                comilla = None
        elif c in "'\"`":
            comilla = c; salida.append(c)
        elif c == "#" or (c == "-" and sig == "-" and sql[i + 2:i + 3].isspace()):
            fin = sql.find("\n", i)
            fin = len(sql) if fin < 0 else fin
            salida.append(sql[i:fin]); i = fin; continue
        elif c == "/" and sig == "*":
            fin = sql.find("*/", i + 2)
            fin = len(sql) if fin < 0 else fin + 2
            salida.append(sql[i:fin]); i = fin; continue
        elif c == "%" and sig == "s" and not sql[i - 1:i].isalnum() and not sql[i + 2:i + 3].isalnum() or c == "?":
            salida.append(conexion.escape(parametros[n])); n += 1; i += 1 if c == "?" else 2; continue
        elif c == "@" and sig == "p" and sql[i + 2:i + 3].isdigit():
            fin = i + 2
            while fin < len(sql) and sql[fin].isdigit():
                fin += 1
            salida.append(conexion.escape(parametros[int(sql[i + 2:fin])])); i = fin; continue
        else:
            salida.append(c)
        i += 1
    return "".join(salida)


def valor(v):
    """A column value as the app's clients give it: binary as Base64, dates, times and decimals as text."""
    if isinstance(v, (bytes, bytearray)):
        return base64.b64encode(v).decode()
    if isinstance(v, datetime.timedelta):
        s = int(v.total_seconds())
        return "%s%02d:%02d:%02d" % ("-" if s < 0 else "", abs(s) // 3600, abs(s) % 3600 // 60, abs(s) % 60)
    if v is None or isinstance(v, (int, float, str)):
        return v
    return str(v)


def filas(cursor):
    """The rows of the cursor's current result as dicts by column label (a repeated label keeps the last)."""
    nombres = [d[0] for d in cursor.description or []]
    return [{k: valor(v) for k, v in zip(nombres, fila)} for fila in cursor.fetchall()]
