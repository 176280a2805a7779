"""Stand-in (not a translator) for the maker's translation service and its login, on api-backend.example:
- POST /api/servicios/index.php {"accion":"cliente.chat","jid","clave_chat"} (TraduccionCotoAcceso): a plain
  sign-in stand-in that takes any chat account (a jid with "@" and a non-empty key) and answers {"ok":true}
  with a Set-Cookie ec_servicios=<new token>; missing fields get 401.
- POST /api/servicios/traduccion.php {"text":[...],"target_lang"} with that cookie (IdiomaCoto.traducir):
  {"translations":[...]} in the same order. Spanish comes back as sent; EN-US/EN-GB are made from the small
  Spanish->English dictionary stubs/traducciones.json: a whole text found there is replaced, otherwise each
  word found there (case kept for the first letter) and the rest left as it is; the app's ECLOCK<n>X markers
  pass untouched. Any other language gets 400; an unknown cookie gets 401."""
import json
import os
import re
import secrets

import comun

HOSTS = ["api-backend.example"]
DATOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "traducciones.json")
SESIONES = set()


def traducir(texto, diccionario):
    limpio = texto.strip()
    if limpio in diccionario:
        return texto.replace(limpio, diccionario[limpio])

    def palabra(m):
        p = m.group(0)
        t = diccionario.get(p.lower())
        if t is None or p.startswith("ECLOCK"):
            return p
        return t[:1].upper() + t[1:] if p[:1].isupper() else t
    return re.sub(r"ECLOCK\d+X|[^\W\d_]+", palabra, texto)


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if ruta not in ("/api/servicios/index.php", "/api/servicios/traduccion.php"):
        return None
    pedido = json.loads(cuerpo or b"{}") if metodo == "POST" else {}
    if ruta == "/api/servicios/index.php":
        if pedido.get("accion") != "cliente.chat" or "@" not in str(pedido.get("jid", "")) or not pedido.get("clave_chat"):
            return comun.respuesta({"ok": False, "mensaje": "Cuenta de chat requerida."}, 401)
        token = secrets.token_hex(16)
        SESIONES.add(token)
        return comun.respuesta({"ok": True}) + ({"Set-Cookie": "ec_servicios=%s; Path=/; HttpOnly; Secure" % token},)
    galletas = dict(c.strip().split("=", 1) for c in (cabeceras.get("Cookie") or "").split(";") if "=" in c)
    if galletas.get("ec_servicios") not in SESIONES:
        return comun.respuesta({"message": "Sesión requerida."}, 401)
    textos, destino = pedido.get("text") or [], pedido.get("target_lang", "")
    if destino == "ES":
        return comun.respuesta({"translations": textos})
    if destino not in ("EN-US", "EN-GB"):
        return comun.respuesta({"message": "Idioma no admitido."}, 400)
    with open(DATOS, encoding="utf-8") as f:
        diccionario = json.load(f)
    return comun.respuesta({"translations": [traducir(t, diccionario) for t in textos]})
