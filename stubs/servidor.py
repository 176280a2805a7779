#!/usr/bin/python3
"""Stand-in HTTPS server for all of the maker's hosts (the app's https://*.example APIs), on 127.0.0.1:443.

Run with Debian's /usr/bin/python3 (python3-pymysql for the database): `stubs/iniciar.sh` starts it in the
background and waits until it answers; `/usr/bin/python3 stubs/servidor.py` runs it in the foreground.
It serves TLS with stubs/certificado.pem (self-signed, one SAN per host of stubs/hosts); the tests' JVM
trusts it through stubs/confianza.p12 and reaches the hosts through stubs/hosts (both set in pom.xml).

Adding an API needs no change here: put a module stubs/api_<name>.py that declares
    HOSTS = ["host.example", ...]
    def atender(metodo, ruta, consulta, cuerpo, cabeceras):
        # metodo "GET"/"POST"...; ruta the path ("/api/x.php"); consulta the query string parsed into
        # {name: [values]}; cuerpo the request body (bytes); cabeceras the request headers (dict-like).
        return (status, content_type, bytes)   # or None when the path is not this module's
        # (a 4th element, a dict of headers such as Set-Cookie, is optional)
Every api_*.py is imported at start; a request goes to the modules of its Host in name order, and the
first answer that is not None is sent (404 when none answers). Shared helpers live in stubs/comun.py.
"""
import glob
import importlib.util
import json
import os
import ssl
import sys
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, AQUI)
MODULOS = {}
for archivo in sorted(glob.glob(os.path.join(AQUI, "api_*.py"))):
    nombre = os.path.splitext(os.path.basename(archivo))[0]
    especificacion = importlib.util.spec_from_file_location(nombre, archivo)
    modulo = importlib.util.module_from_spec(especificacion)
    especificacion.loader.exec_module(modulo)
    for host in modulo.HOSTS:
        MODULOS.setdefault(host.lower(), []).append(modulo)


class Atencion(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def atender(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        partes = urlsplit(self.path)
        cuerpo = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        respuesta = None
        try:
            for modulo in MODULOS.get(host, []):
                respuesta = modulo.atender(self.command, partes.path, parse_qs(partes.query), cuerpo, self.headers)
                if respuesta is not None:
                    break
        except Exception as e:
            traceback.print_exc()
            respuesta = (500, "application/json", json.dumps({"ok": False, "status": "error", "mensaje": str(e)}).encode())
        status, tipo, datos = (respuesta or (404, "application/json", b'{"ok":false,"mensaje":"No encontrado"}'))[:3]
        self.send_response(status)
        self.send_header("Content-Type", tipo)
        for nombre, valor in (respuesta[3] if respuesta and len(respuesta) > 3 else {}).items():  # optional 4th: headers
            self.send_header(nombre, valor)
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(datos)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = atender


if __name__ == "__main__":
    servidor = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("BELVERA_STUBS_PORT", "443"))), Atencion)
    contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexto.load_cert_chain(os.path.join(AQUI, "certificado.pem"), os.path.join(AQUI, "clave.pem"))
    servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
    print("stubs en https://127.0.0.1:%d para %s" % (servidor.server_address[1], ", ".join(sorted(MODULOS))), flush=True)
    servidor.serve_forever()
