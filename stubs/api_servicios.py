"""Serves the stand-in of the maker's services portal (GET https://portal-servicios.example/api/servicios/app/,
loaded by ServiciosComunidadActivity's WebView): the plain page stubs/servicios.html, which is not the portal:
it only speaks the app's EasyServicios bridge (chat login, push registration, quotation link, back key)."""
import os

HOSTS = ["portal-servicios.example"]
PAGINA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "servicios.html")


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta != "/api/servicios/app/" or metodo not in ("GET", "HEAD"):
        return None
    with open(PAGINA, "rb") as f:
        return 200, "text/html; charset=utf-8", f.read()
