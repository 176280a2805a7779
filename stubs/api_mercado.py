"""Small working replacement of the maker's ads-catalogue service, the one that
mx.com.nornelia.publicidad.MercadoApi (CatalogoActivity) calls at
https://servicio.example/api/publicidad/index.php: ads and their photos, states and moderation,
promotion plans, wholesale lines, products, quotes and orders, server options and zones.
Everything is kept in memory while the server runs.

Payment for a promotion is a billing service: here a plain stand-in (pago.php) that never
confirms a payment, so every promotion stays unpaid (PENDIENTE).

Who calls: the headers X-Propietario (the user's key), X-Comunidad, X-Moderador (the community's
moderation key; the first one a community presents is the one kept) and X-Root-Api (valid when it
is one of the keys "root_api" of stubs/mercado.json, the platform administrators).
"""
import base64
import hashlib
import hmac
import json
import os
import threading
import time
import uuid
from urllib.parse import parse_qs

HOSTS = ["servicio.example"]
RUTA = "/api/publicidad/"
TIPOS = ("INMUEBLE", "TECNICO", "EMPRESA", "MAYORISTA", "VECINO")
CAMPOS = ("titulo", "rubro", "descripcion", "operacion", "moneda", "ubicacion", "contacto", "telefono", "whatsapp",
          "correo", "latitud", "longitud", "metros", "construccion", "banos", "tipo_autor")
POR_PAGINA = 40
AJUSTES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "mercado.json")

_candado = threading.RLock()
_secreto = os.urandom(32)
S = {"opciones": {"publicar_inmediato": True, "publicacion_requiere_pago": False, "permitir_miembros": True,
                  "tecnicos_por_usuarios": False, "gps_obligatorio": False, "nombre_empresa": "Plazuela",
                  "titulo_empresa": "Servicios Plazuela", "max_fotos": 6, "max_foto_bytes": 650000, "version": 1},
     "zonas": {}, "planes": {}, "lineas": {}, "anuncios": {}, "fotos": {}, "productos": {}, "pedidos": {},
     "pagos": {}, "moderadores": {}}


class Rechazo(Exception):
    def __init__(self, mensaje, status=400):
        super().__init__(mensaje)
        self.status = status


def _json(status, d):
    return status, "application/json; charset=utf-8", json.dumps(d, ensure_ascii=False).encode("utf-8")


def _cabecera(cabeceras, nombre):
    for k, v in (cabeceras.items() if hasattr(cabeceras, "items") else cabeceras or []):
        if k.lower() == nombre.lower():
            return (v or "").strip()
    return ""


def _entero(v, nombre):
    try:
        return int(v or 0)
    except (TypeError, ValueError):
        raise Rechazo("Valor no válido: " + nombre)


def _exigir(cond, mensaje, status=400):
    if not cond:
        raise Rechazo(mensaje, status)


class Quien:
    def __init__(self, cabeceras):
        self.propietario = _cabecera(cabeceras, "X-Propietario")
        self.comunidad = _cabecera(cabeceras, "X-Comunidad")
        with open(AJUSTES, encoding="utf-8") as f:
            raices = json.load(f).get("root_api", [])
        self.root = any(k and hmac.compare_digest(_cabecera(cabeceras, "X-Root-Api"), k) for k in raices)
        m = _cabecera(cabeceras, "X-Moderador")
        self.moderador = bool(m and self.comunidad and S["moderadores"].setdefault(self.comunidad, m) == m)

    def dueno(self, a):
        _exigir(self.root or a["propietario"] == self.propietario, "No puedes modificar este anuncio.", 403)


def atender(metodo, ruta, consulta, cuerpo, cabeceras):
    if not ruta.startswith(RUTA):
        return None
    q = parse_qs(consulta or "") if isinstance(consulta, str) else {k: v if isinstance(v, list) else [v] for k, v in (consulta or {}).items()}
    try:
        with _candado:
            if ruta.endswith("/pago.php"):
                return _pago_pagina(q.get("id", [""])[0])
            if metodo == "GET" and "foto" in q:
                f = S["fotos"].get(q["foto"][0])
                _exigir(f, "Fotografía no encontrada.", 404)
                return 200, "image/jpeg", f["mini" if q.get("mini", ["0"])[0] == "1" else "contenido"]
            if metodo == "GET":
                return _json(200, _meta())
            quien = Quien(cabeceras)
            _exigir(len(quien.propietario) >= 32, "Entra a tu comunidad para usar el catálogo.", 401)
            try:
                d = json.loads((cuerpo or b"{}").decode("utf-8"))
            except ValueError:
                raise Rechazo("Solicitud no válida.")
            f = ACCIONES.get(str(d.get("accion", "")))
            _exigir(f, "Acción desconocida.", 404)
            r = f(d, quien)
            r["ok"] = True
            return _json(200, r)
    except Rechazo as e:
        return _json(e.status, {"ok": False, "mensaje": str(e)})


def _meta():
    return {"ok": True, "opciones": dict(S["opciones"]),
            "zonas": [z for z in S["zonas"].values() if z["activo"]],
            "planes": [p for p in S["planes"].values() if p["activo"]]}


# ---- ads

def _anuncio(id_):
    a = S["anuncios"].get(str(id_))
    _exigir(a and a["estado"] != "ELIMINADO", "El anuncio no existe.", 404)
    return a


def _zona_nombre(a):
    return ", ".join(S["zonas"][z]["nombre"] for z in a["zonas"] if z in S["zonas"])


def _completo(a):
    r = {k: v for k, v in a.items() if k not in ("fotos", "propietario", "destacado_hasta")}
    r["fotos"] = [{"id": f} for f in a["fotos"]]
    r["portada"] = a["fotos"][0] if a["fotos"] else ""
    r["zona_nombre"] = _zona_nombre(a)
    r["destacado"] = 1 if a["destacado_hasta"] > time.time() else 0
    return r


def lista(modo):
    def f(d, quien):
        tipo, zona = d.get("tipo", ""), _entero(d.get("zona"), "zona")
        buscar, pagina = str(d.get("buscar") or "").strip().lower(), max(0, _entero(d.get("pagina"), "pagina"))
        if modo == "admin.catalogo":
            _exigir(quien.root, "Sólo la administración modera anuncios.", 403)
        filas = []
        for a in S["anuncios"].values():
            if a["tipo"] != tipo or a["estado"] == "ELIMINADO" or (zona and zona not in a["zonas"]):
                continue
            if buscar and buscar not in " ".join(str(a[k]) for k in ("titulo", "rubro", "descripcion", "ubicacion")).lower():
                continue
            if modo == "mis_anuncios" and a["propietario"] != quien.propietario:
                continue
            # Neighbours' listings are seen only inside their own community.
            if modo == "catalogo" and (a["estado"] != "ACTIVO" or (tipo == "VECINO" and a["comunidad"] != d.get("comunidad"))):
                continue
            filas.append(a)
        filas.sort(key=lambda a: (a["destacado_hasta"] > time.time(), a["actualizado"]), reverse=True)
        return {"anuncios": [_completo(a) for a in filas[pagina * POR_PAGINA:(pagina + 1) * POR_PAGINA]], "total": len(filas)}
    return f


def detalle(d, quien):
    a = _anuncio(d.get("id"))
    _exigir(a["estado"] == "ACTIVO" or quien.root or a["propietario"] == quien.propietario, "El anuncio no está disponible.", 404)
    return {"anuncio": _completo(a)}


def guardar(d, quien):
    o = S["opciones"]
    id_ = str(d.get("id", ""))
    _exigir(len(id_) == 32, "Anuncio no válido.")
    a = S["anuncios"].get(id_)
    if a:
        quien.dueno(a)
        a = dict(a)  # stored only once every check passed
        _exigir(a["estado"] != "ELIMINADO", "El anuncio fue eliminado.")
        _exigir(_entero(d.get("version"), "version") == a["version"], "El anuncio cambió en otro dispositivo; ábrelo de nuevo.", 409)
    else:
        tipo = d.get("tipo")
        _exigir(tipo in TIPOS, "Tipo de anuncio no válido.")
        _exigir(tipo != "EMPRESA" or quien.root, "Sólo la administración publica servicios de la empresa.", 403)
        _exigir(tipo not in ("TECNICO", "MAYORISTA") or quien.root or quien.moderador
                or (tipo == "TECNICO" and o["tecnicos_por_usuarios"]), "Este tipo de anuncio lo publica la administración.", 403)
        _exigir(o["permitir_miembros"] or d.get("tipo_autor") in ("TITULAR", "ADMIN", "") or quien.root,
                "Los miembros no pueden publicar anuncios.", 403)
        a = {"id": id_, "tipo": tipo, "comunidad": str(d.get("comunidad") or quien.comunidad), "propietario": quien.propietario,
             "version": 0, "estado": "BORRADOR", "motivo": "", "fotos": [], "destacado_hasta": 0, "creado": time.time()}
    for k in CAMPOS:
        a[k] = str(d.get(k) if d.get(k) is not None else "").strip()
    _exigir(a["titulo"], "Escribe el título del anuncio.")
    _exigir(a["descripcion"], "Escribe la descripción del anuncio.")
    _exigir(a["telefono"] or a["whatsapp"] or a["correo"], "Escribe un teléfono, WhatsApp o correo de contacto.")
    if a["tipo"] == "INMUEBLE" and o["gps_obligatorio"]:
        _exigir(a["latitud"] and a["longitud"], "Captura el GPS del inmueble.")
    zonas = [_entero(z, "zonas") for z in d.get("zonas") or [] if z]
    _exigir(all(z in S["zonas"] for z in zonas), "Zona no válida.")
    _exigir(zonas or not S["zonas"], "Elige la zona del anuncio.")
    a["precio_centavos"] = _entero(d.get("precio_centavos"), "precio")
    _exigir(a["precio_centavos"] >= 0, "El precio no puede ser negativo.")
    a["recamaras"], a["estacionamientos"] = _entero(d.get("recamaras"), "recamaras"), _entero(d.get("estacionamientos"), "estacionamientos")
    a["zonas"], a["version"], a["actualizado"] = zonas, a["version"] + 1, time.time()
    S["anuncios"][id_] = a
    return {"anuncio": _completo(a)}


def foto(d, quien):
    a = _anuncio(d.get("id"))
    quien.dueno(a)
    _exigir(len(a["fotos"]) < S["opciones"]["max_fotos"], "Se alcanzó el máximo de fotos.")
    try:
        contenido, mini = base64.b64decode(d.get("contenido") or "", validate=True), base64.b64decode(d.get("miniatura") or "", validate=True)
    except ValueError:
        raise Rechazo("Fotografía no válida.")
    _exigir(contenido[:2] == b"\xff\xd8" and mini[:2] == b"\xff\xd8", "La fotografía debe ser JPEG.")
    _exigir(len(contenido) <= S["opciones"]["max_foto_bytes"], "La fotografía excede el tamaño permitido.")
    fid = uuid.uuid4().hex
    S["fotos"][fid] = {"contenido": contenido, "mini": mini}
    a["fotos"].append(fid)
    return {"foto": fid}


def quitar_foto(d, quien):
    a = _anuncio(d.get("id"))
    quien.dueno(a)
    f = str(d.get("foto", ""))
    if f in a["fotos"]:
        a["fotos"].remove(f)
        S["fotos"].pop(f, None)
    return {}


def publicar(d, quien):
    a = _anuncio(d.get("id"))
    quien.dueno(a)
    o = S["opciones"]
    _exigir(a["estado"] != "BLOQUEADO" or quien.root, "El anuncio fue bloqueado por la administración: " + a["motivo"], 403)
    _exigir(a["tipo"] != "INMUEBLE" or a["fotos"], "Agrega una fotografía.")
    if o["publicacion_requiere_pago"] and a["destacado_hasta"] <= time.time() and not quien.root:
        a["estado"] = "PENDIENTE_PAGO"
    else:
        a["estado"] = "ACTIVO" if o["publicar_inmediato"] or quien.root or quien.moderador else "REVISION"
    a["motivo"] = ""
    return {"estado": a["estado"]}


def estado(d, quien):
    a = _anuncio(d.get("id"))
    e = d.get("estado")
    _exigir(e in ("ELIMINADO", "BLOQUEADO", "ACTIVO"), "Estado no válido.")
    if e == "ELIMINADO":
        quien.dueno(a)
    else:
        _exigir(quien.root, "Sólo la administración modera anuncios.", 403)
    a["estado"], a["motivo"] = e, str(d.get("motivo") or "")
    return {"estado": e}


# ---- promotion; the payment itself is the billing stand-in below

def contratar(d, quien):
    a = _anuncio(d.get("id"))
    quien.dueno(a)
    p = S["planes"].get(_entero(d.get("plan"), "plan"))
    _exigir(p and p["activo"] and p["precio_centavos"] > 0, "Plan no disponible.")
    solicitud = str(d.get("solicitud") or uuid.uuid4().hex)
    pago = next((x for x in S["pagos"].values() if x["solicitud"] == solicitud and x["propietario"] == quien.propietario), None)
    if not pago:
        pago = {"id": uuid.uuid4().hex, "solicitud": solicitud, "anuncio": a["id"], "plan": p["id"], "propietario": quien.propietario,
                "importe_centavos": p["precio_centavos"], "estado": "PENDIENTE"}
        S["pagos"][pago["id"]] = pago
    return {"pago": pago["id"], "url": "https://" + HOSTS[0] + RUTA + "pago.php?id=" + pago["id"]}


def actualizar_pago(d, quien):
    pago = S["pagos"].get(str(d.get("id")))
    _exigir(pago and (pago["propietario"] == quien.propietario or quien.root), "Pago no encontrado.", 404)
    # Billing stand-in: no payment is ever confirmed.
    return {"pago": {"id": pago["id"], "estado": pago["estado"], "importe_centavos": pago["importe_centavos"]}}


def _pago_pagina(id_):
    pago = S["pagos"].get(id_)
    texto = "Pago %s: PENDIENTE. Este servidor de pruebas no cobra." % id_ if pago else "Pago no encontrado."
    return (200 if pago else 404), "text/html; charset=utf-8", ("<!doctype html><p>%s</p>" % texto).encode("utf-8")


# ---- wholesale

def _proveedor(id_, quien=None):
    a = _anuncio(id_)
    _exigir(a["tipo"] == "MAYORISTA", "El anuncio no es de un mayorista.")
    if quien:
        quien.dueno(a)
    return a


def lineas(d, quien):
    return {"lineas": [l for l in S["lineas"].values() if l["activo"]]}


def productos(d, quien):
    a = _proveedor(d.get("proveedor"), quien if d.get("gestionar") else None)
    linea = _entero(d.get("linea"), "linea")
    return {"productos": [p for p in S["productos"].values() if p["proveedor"] == a["id"]
                          and (p["activo"] or d.get("gestionar")) and (not linea or p["linea"] == linea)]}


def guardar_producto(d, quien):
    a = _proveedor(d.get("proveedor"), quien)
    id_ = str(d.get("id", ""))
    _exigir(len(id_) == 32, "Producto no válido.")
    p = S["productos"].get(id_)
    if p:
        _exigir(p["proveedor"] == a["id"], "El producto es de otro proveedor.", 403)
        _exigir(_entero(d.get("version"), "version") == p["version"], "El producto cambió; ábrelo de nuevo.", 409)
    else:
        p = {"id": id_, "proveedor": a["id"], "version": 0}
    for k in ("codigo", "nombre", "descripcion", "unidad"):
        p[k] = str(d.get(k) or "").strip()
    _exigir(p["nombre"], "Escribe el nombre del producto.")
    p["linea"] = _entero(d.get("linea"), "linea")
    _exigir(p["linea"] in S["lineas"] or not S["lineas"], "Línea no válida.")
    p["precio_centavos"], p["minimo_miles"] = _entero(d.get("precio_centavos"), "precio"), _entero(d.get("minimo_miles"), "minimo")
    _exigir(p["precio_centavos"] > 0 and p["minimo_miles"] > 0, "El precio y la cantidad mínima deben ser mayores que cero.")
    escalas = sorted(({"desde_miles": _entero(e.get("desde_miles"), "escala"), "precio_centavos": _entero(e.get("precio_centavos"), "escala")}
                      for e in d.get("escalas") or []), key=lambda e: e["desde_miles"])
    _exigir(all(e["desde_miles"] > 0 and e["precio_centavos"] > 0 for e in escalas), "Revisa las escalas de precio.")
    p["escalas"], p["activo"], p["version"] = escalas, 1 if d.get("activo") else 0, p["version"] + 1
    S["productos"][id_] = p
    return {"producto": p}


def _cotizacion(proveedor, partidas):
    filas, total = [], 0
    for x in partidas or []:
        p = S["productos"].get(str(x.get("id")))
        _exigir(p and p["activo"] and p["proveedor"] == proveedor, "Un producto del pedido ya no está disponible con este proveedor.")
        cantidad = _entero(x.get("cantidad_miles"), "cantidad")
        _exigir(cantidad >= p["minimo_miles"], "La cantidad mínima de %s es %s." % (p["nombre"], p["minimo_miles"] / 1000))
        precio = p["precio_centavos"]
        for e in p["escalas"]:
            if cantidad >= e["desde_miles"]:
                precio = e["precio_centavos"]
        importe = (precio * cantidad + 500) // 1000
        total += importe
        filas.append({"id": p["id"], "nombre": p["nombre"], "unidad": p["unidad"], "cantidad_miles": cantidad,
                      "precio_centavos": precio, "importe_centavos": importe})
    _exigir(filas, "Agrega productos al pedido.")
    return {"partidas": filas, "total_centavos": total}


def _firma(proveedor, cotizacion, vence):
    texto = json.dumps([proveedor, [[p["id"], p["cantidad_miles"], p["importe_centavos"]] for p in cotizacion["partidas"]], vence])
    return hmac.new(_secreto, texto.encode("utf-8"), hashlib.sha256).hexdigest()


def cotizar(d, quien):
    a = _proveedor(d.get("proveedor"))
    c = _cotizacion(a["id"], d.get("partidas"))
    vence = int(time.time()) + 1800
    return {"cotizacion": c, "vence": vence, "firma": _firma(a["id"], c, vence)}


def pedir(d, quien):
    id_ = str(d.get("id", ""))
    _exigir(len(id_) == 32, "Pedido no válido.")
    previo = S["pedidos"].get(id_)
    if previo:
        _exigir(previo["comprador"] == quien.propietario, "Pedido no válido.", 409)
        return {"pedido": {"id": id_}}
    a = _proveedor(d.get("proveedor"))
    c = _cotizacion(a["id"], d.get("partidas"))
    vence = _entero(d.get("vence"), "vence")
    _exigir(hmac.compare_digest(str(d.get("firma", "")), _firma(a["id"], c, vence)), "La cotización cambió; cotiza de nuevo.")
    _exigir(vence > time.time(), "La cotización venció; cotiza de nuevo.")
    datos = {k: str(d.get(k) or "").strip() for k in ("nombre", "telefono", "direccion", "observaciones")}
    _exigir(datos["nombre"] and datos["telefono"] and datos["direccion"], "Escribe tu nombre, teléfono y dirección de entrega.")
    S["pedidos"][id_] = dict(datos, id=id_, proveedor=a["id"], comprador=quien.propietario, estado="RECIBIDO",
                             creado=time.strftime("%Y-%m-%d %H:%M"), total_centavos=c["total_centavos"], partidas=c["partidas"])
    return {"pedido": {"id": id_}}


def pedidos(d, quien):
    proveedor = str(d.get("proveedor") or "")
    if proveedor:
        _proveedor(proveedor, quien)
    filas = [p for p in S["pedidos"].values() if (p["proveedor"] == proveedor if proveedor else p["comprador"] == quien.propietario)]
    return {"pedidos": [{k: p[k] for k in ("id", "creado", "estado", "total_centavos")} for p in reversed(filas)]}


def _pedido(id_, quien):
    p = S["pedidos"].get(str(id_))
    _exigir(p, "Pedido no encontrado.", 404)
    _exigir(quien.root or quien.propietario in (p["comprador"], S["anuncios"][p["proveedor"]]["propietario"]), "Pedido no encontrado.", 404)
    return p


def detalle_pedido(d, quien):
    p = _pedido(d.get("id"), quien)
    return {"pedido": {k: v for k, v in p.items() if k not in ("partidas", "comprador")}, "partidas": p["partidas"]}


def estado_pedido(d, quien):
    p = _pedido(d.get("id"), quien)
    _proveedor(p["proveedor"], quien)
    _exigir(d.get("estado") in ("CONFIRMADO", "PREPARANDO", "ENVIADO", "ENTREGADO", "CANCELADO"), "Estado no válido.")
    p["estado"] = d["estado"]
    return {}


# ---- server administration (root key)

def _root(f):
    def g(d, quien):
        _exigir(quien.root, "Sólo la administración del servidor.", 403)
        return f(d, quien)
    return g


def guardar_ajustes(d, quien):
    o = S["opciones"]
    _exigir(_entero(d.get("version"), "version") == o["version"], "Las opciones cambiaron; ábrelas de nuevo.", 409)
    _exigir(1 <= _entero(d.get("max_fotos"), "max_fotos") <= 10, "El máximo de fotografías va de 1 a 10.")
    _exigir(_entero(d.get("max_foto_bytes"), "max_foto_bytes") >= 50000, "El tamaño por foto debe ser de al menos 50000 bytes.")
    for k, v in o.items():
        if k != "version" and k in d:
            o[k] = type(v)(d[k])
    o["version"] += 1
    return {"opciones": o}


def catalogo_admin(tabla, campos):
    def guardar_fila(d, quien):
        id_ = _entero(d.get("id"), "id") or max(S[tabla], default=0) + 1
        fila = dict(S[tabla].get(id_, {"id": id_}))
        for k in campos:
            fila[k] = _entero(d.get(k), k) if k in ("precio_centavos", "dias", "destacado", "activo") else str(d.get(k) or "").strip()
        _exigir(fila["nombre"], "Escribe el nombre.")
        _exigir(tabla != "planes" or fila["dias"] > 0, "Los días de vigencia deben ser mayores que cero.")
        S[tabla][id_] = fila
        return {}
    return _root(lambda d, quien: {tabla: list(S[tabla].values())}), _root(guardar_fila)


ACCIONES = {"catalogo": lista("catalogo"), "mis_anuncios": lista("mis_anuncios"), "admin.catalogo": lista("admin.catalogo"),
            "detalle": detalle, "guardar": guardar, "foto": foto, "quitar_foto": quitar_foto, "publicar": publicar,
            "estado": estado, "contratar": contratar, "actualizar_pago": actualizar_pago,
            "mayoreo.lineas": lineas, "mayoreo.productos": productos, "mayoreo.guardar_producto": guardar_producto,
            "mayoreo.cotizar": cotizar, "mayoreo.pedir": pedir, "mayoreo.pedidos": pedidos,
            "mayoreo.detalle_pedido": detalle_pedido, "mayoreo.estado_pedido": estado_pedido,
            "admin.ajustes": _root(lambda d, quien: {"opciones": S["opciones"]}), "admin.guardar_ajustes": _root(guardar_ajustes)}
for _t, _g, _c in (("zonas", "zona", ("nombre", "pais", "estado", "ciudad", "activo")), ("lineas", "linea", ("nombre", "activo")),
                   ("planes", "plan", ("nombre", "precio_centavos", "dias", "destacado", "activo"))):
    ACCIONES["admin." + _t], ACCIONES["admin.guardar_" + _g] = catalogo_admin(_t, _c)
