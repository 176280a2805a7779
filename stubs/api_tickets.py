"""Small working replacement of the maker's published-ticket server (tickets host), the one that
ReciboCartaMovil reads at https://tickets.example/clientes/<grupo>/<BASE>/Tickets/<folio>.html.

A ticket exists when its HTML file is in the folder given by the environment variable
BELVERA_TICKETS (default: target/tickets under the project), at the same path as in the URL:
<folder>/clientes/<grupo>/<BASE>/Tickets/<folio>.html. Whoever publishes a ticket writes that file.
GET answers 200 with the file, 304 when If-Modified-Since is not older than the file, 404 when there is
no such ticket; other paths are not this module's (None).
"""
import email.utils
import os
import re
from urllib.parse import unquote

HOSTS = ["tickets.example"]
CARPETA = os.environ.get("BELVERA_TICKETS", os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "target", "tickets"))
RUTA = re.compile(r"^/clientes/([^/]+)/([^/]+)/Tickets/([^/]+\.html)$")


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    m = RUTA.match(ruta)
    if not m:
        return None
    partes = [unquote(p) for p in m.groups()]
    # Each segment is one path component: no separators, no "..".
    if metodo != "GET" or any("/" in p or "\\" in p or p in (".", "..") for p in partes):
        return 404, "text/plain; charset=utf-8", b"No existe."
    archivo = os.path.join(CARPETA, "clientes", *partes[:2], "Tickets", partes[2])
    if not os.path.isfile(archivo):
        return 404, "text/plain; charset=utf-8", b"No existe."
    desde = {k.lower(): v for k, v in cabeceras.items()}.get("if-modified-since")
    if desde:
        try:
            if int(os.path.getmtime(archivo)) <= email.utils.parsedate_to_datetime(desde).timestamp():
                return 304, "text/html; charset=utf-8", b""
        except (TypeError, ValueError):
            pass
    with open(archivo, "rb") as f:
        return 200, "text/html; charset=utf-8", f.read()
