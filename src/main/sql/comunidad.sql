-- Estructura de la base de una comunidad: las tablas y columnas que lee y escribe la app, las llaves
-- únicas de las que depende y los procedimientos que llama. Sin filas: ni comunidad ni licencia.
-- Se carga en una base vacía (build/mariadb.sh la crea y la carga).

-- Comunidad (una sola fila) con su licencia general y el horario del personal (minutos).
CREATE TABLE generales (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  empresa VARCHAR(200),
  bloqueado_apk_cotos TINYINT,
  licencia_apk_cotos_hasta DATE,
  coto_empleados_dias INT DEFAULT 127,
  coto_empleados_inicio INT DEFAULT 0,
  coto_empleados_fin INT DEFAULT 1440,
  logo MEDIUMTEXT
);

CREATE TABLE generalescaja (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idempresa BIGINT NOT NULL,
  loginchat VARCHAR(200)
);

-- Titulares; clave_movil se guarda cifrada con AES_ENCRYPT.
CREATE TABLE clientes (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(250),
  nombrefactura VARCHAR(250),
  nombrecomercial VARCHAR(250),
  rfc VARCHAR(20),
  rfcfactura VARCHAR(20),
  clave_movil VARBINARY(256),
  idioma_documentos VARCHAR(10)
);

CREATE TABLE empleados (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(250),
  codigo VARBINARY(256),
  noactivado TINYINT
);

CREATE TABLE cotos_admin_app (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idempleado BIGINT NOT NULL,
  activo TINYINT DEFAULT 1
);

CREATE TABLE cotos_propiedades (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idcliente BIGINT NOT NULL,
  numero_casa VARCHAR(20),
  lote VARCHAR(20),
  calle VARCHAR(120),
  manzana VARCHAR(20),
  activo TINYINT DEFAULT 1
);

CREATE TABLE cotos_miembros (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcliente_principal BIGINT NOT NULL,
  idpropiedad BIGINT,
  nombre VARCHAR(250),
  parentesco VARCHAR(60),
  telefono VARCHAR(40),
  whatsapp VARCHAR(40),
  grupo_persona VARCHAR(30),
  es_residente TINYINT DEFAULT 0,
  acceso_autorizado TINYINT DEFAULT 0,
  activo TINYINT DEFAULT 1,
  foto_credencial MEDIUMBLOB,
  horario_dias INT,
  horario_inicio INT,
  horario_fin INT,
  numero_credencial VARCHAR(10) UNIQUE,
  clave_movil VARBINARY(256),
  caseta_solo_control TINYINT DEFAULT 0
);

-- Reservaciones: fecha_bloqueada es la fecha mientras la reservación ocupa el día, así la llave
-- única impide dos reservaciones vigentes del mismo área el mismo día.
CREATE TABLE cotos_areas_comunes (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  nombre VARCHAR(120),
  reserva_por_horas TINYINT DEFAULT 0,
  dias_anticipacion INT DEFAULT 0,
  activo TINYINT DEFAULT 1
);

CREATE TABLE cotos_reservas_areas (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idarea BIGINT NOT NULL,
  idcliente BIGINT,
  fecha DATE NOT NULL,
  hora_inicio TIME,
  hora_fin TIME,
  por_horas TINYINT DEFAULT 0,
  estado VARCHAR(20) NOT NULL DEFAULT 'PENDIENTE',
  fecha_bloqueada DATE AS (IF(estado IN ('PENDIENTE','CONFIRMADA','FINALIZADA'), fecha, NULL)) PERSISTENT,
  UNIQUE KEY area_fecha (idarea, fecha_bloqueada)
);

CREATE TABLE cotos_apk_funciones (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  funcion VARCHAR(40) NOT NULL,
  visible TINYINT DEFAULT 1
);

-- archivo_ids: arreglo JSON con los id (como texto) de los archivos publicados de la mejora.
CREATE TABLE cotos_mejoras (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  titulo VARCHAR(200),
  descripcion TEXT,
  etapa VARCHAR(20),
  fecha_inicio DATE,
  fecha_fin DATE,
  actualizado_utc DATETIME,
  activo TINYINT DEFAULT 1,
  publicado TINYINT DEFAULT 0,
  archivo_ids JSON
);

-- id es texto: las consultas lo comparan con JSON_QUOTE(a.id), que en MariaDB sólo cita cadenas.
CREATE TABLE cotos_mejoras_archivos (
  id VARCHAR(64) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idmejora BIGINT NOT NULL,
  nombre VARCHAR(200),
  mime VARCHAR(100),
  tipo VARCHAR(20),
  miniatura MEDIUMBLOB,
  datos LONGBLOB,
  creado_utc DATETIME
);

CREATE TABLE cotos_publicidad_configuracion (
  idcoto BIGINT PRIMARY KEY,
  comunidad CHAR(32),
  moderacion CHAR(64),
  creado DATETIME
);

CREATE TABLE cotos_publicidad_usuarios (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  tipo VARCHAR(20) NOT NULL,
  idusuario BIGINT NOT NULL,
  propietario CHAR(64),
  creado DATETIME,
  UNIQUE KEY usuario (idcoto, tipo, idusuario)
);

-- Tablero de la comunidad (anuncios entre vecinos y técnicos, fotos y conversaciones).
CREATE TABLE cotos_comunidad_perfiles (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  actor VARCHAR(100) NOT NULL,
  nombre VARCHAR(250),
  jid VARCHAR(250),
  actualizado DATETIME,
  UNIQUE KEY perfil (idcoto, actor)
);

CREATE TABLE cotos_comunidad_anuncios (
  id CHAR(32) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  tipo VARCHAR(20),
  autor VARCHAR(100),
  titulo VARCHAR(250),
  descripcion TEXT,
  oficio VARCHAR(250),
  contacto VARCHAR(250),
  telefono VARCHAR(40),
  whatsapp VARCHAR(40),
  precio_centavos BIGINT,
  xmpp VARCHAR(250),
  estado VARCHAR(20),
  version INT DEFAULT 1,
  peticion CHAR(32),
  autorizador VARCHAR(100),
  creado DATETIME,
  actualizado DATETIME
);

CREATE TABLE cotos_comunidad_fotos (
  id CHAR(32) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  anuncio CHAR(32) NOT NULL,
  orden INT DEFAULT 1,
  contenido MEDIUMBLOB
);

CREATE TABLE cotos_comunidad_conversaciones (
  id CHAR(32) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  anuncio CHAR(32),
  solicitante VARCHAR(100),
  anunciante VARCHAR(100),
  titulo VARCHAR(250),
  creado DATETIME,
  actualizado DATETIME
);

CREATE TABLE cotos_comunidad_mensajes (
  id CHAR(32) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  conversacion CHAR(32) NOT NULL,
  orden BIGINT NOT NULL AUTO_INCREMENT UNIQUE,
  autor VARCHAR(100),
  nombre VARCHAR(250),
  texto TEXT,
  destino VARCHAR(250),
  creado DATETIME,
  xmpp_enviado TINYINT DEFAULT 0
);

-- Caseta: avisos, teléfonos administrativos, dispositivos y chat entre casas.
CREATE TABLE cotos_caseta_avisos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  titulo VARCHAR(200),
  mensaje TEXT,
  creado DATETIME,
  solicitud VARCHAR(64),
  idpropiedad BIGINT DEFAULT 0,
  idoperador BIGINT,
  categoria VARCHAR(20),
  idevento BIGINT DEFAULT 0,
  alias_caseta VARCHAR(100)
);

-- Pases de visita (PasesQr): los accesos donde valen, que registra la administración, y los pases que
-- crea el propietario o miembro; inicio y fin en la hora de la comunidad. La caseta o el lector del
-- acceso validan por qr o pin_manual un pase ACTIVO antes de su fin.
CREATE TABLE cotos_pases_accesos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  nombre VARCHAR(120),
  url_gps VARCHAR(1000) DEFAULT '',
  url_ayuda VARCHAR(1000) DEFAULT '',
  activo TINYINT DEFAULT 1
);

CREATE TABLE cotos_pases_qr (
  id CHAR(32) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idpropiedad BIGINT NOT NULL,
  idacceso BIGINT NOT NULL,
  tipo_usuario VARCHAR(20),
  idusuario BIGINT,
  remitente VARCHAR(250),
  invitado VARCHAR(180),
  telefono VARCHAR(30),
  inicio DATETIME,
  fin DATETIME,
  estado VARCHAR(20) DEFAULT 'ACTIVO',
  qr CHAR(32) NOT NULL,
  pin_manual CHAR(8),
  detalle VARCHAR(500) DEFAULT '',
  UNIQUE KEY qr (qr)
);

CREATE TABLE cotos_telefono_administrativos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  nombre VARCHAR(250),
  jid VARCHAR(250),
  rol VARCHAR(60),
  activo TINYINT DEFAULT 1,
  chat TINYINT DEFAULT 0,
  llamadas TINYINT DEFAULT 0
);

CREATE TABLE cotos_telefono_dispositivos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  jid VARCHAR(250),
  idcoto BIGINT NOT NULL,
  idcliente BIGINT,
  idpropiedad BIGINT DEFAULT 0,
  vigente DATETIME,
  tipo VARCHAR(20),
  idusuario BIGINT
);

-- Llamadas del teléfono: extremos como en el chat (casa, 0 caseta, -teléfono administrativo); estado SONANDO,
-- ACEPTADA (jid_destino es el teléfono que contestó), RECHAZADA, FINALIZADA, CANCELADA o SIN_RESPUESTA.
CREATE TABLE cotos_telefono_llamadas (
  id CHAR(32) PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  casa_origen BIGINT NOT NULL,
  casa_destino BIGINT NOT NULL,
  origen_tipo VARCHAR(20),
  nombre_origen VARCHAR(250),
  jid_origen VARCHAR(250),
  jid_destino VARCHAR(250),
  estado VARCHAR(20) NOT NULL,
  creado DATETIME,
  actualizado DATETIME
);

-- Señalización WebRTC de una llamada: la SDP de cada lado (canal ORIGEN o DESTINO) con sus candidatos ICE.
CREATE TABLE cotos_telefono_senales (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idllamada CHAR(32) NOT NULL,
  canal VARCHAR(10) NOT NULL,
  datos MEDIUMTEXT,
  creado DATETIME,
  KEY llamada (idllamada)
);

CREATE TABLE cotos_telefono_mensajes (
  id CHAR(32) PRIMARY KEY,
  secuencia BIGINT NOT NULL AUTO_INCREMENT UNIQUE,
  idcoto BIGINT NOT NULL,
  casa_menor BIGINT NOT NULL,
  casa_mayor BIGINT NOT NULL,
  origen_casa BIGINT NOT NULL,
  autor_tipo VARCHAR(20),
  autor_id BIGINT,
  autor_nombre VARCHAR(180),
  autor_jid VARCHAR(250),
  texto TEXT,
  creado DATETIME(6)
);

-- Casas cuyas llamadas bloqueó una cuenta (tipo TITULAR/MIEMBRO e id del usuario); la caseta no se bloquea.
CREATE TABLE cotos_telefono_bloqueos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  tipo VARCHAR(20) NOT NULL,
  idusuario BIGINT NOT NULL,
  casa BIGINT NOT NULL,
  creado DATETIME,
  UNIQUE KEY bloqueo (idcoto, tipo, idusuario, casa)
);

-- Emergencias y credenciales de acceso.
CREATE TABLE cotos_emergencias (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  autor_tipo VARCHAR(20),
  autor_id BIGINT,
  estado VARCHAR(20)
);

CREATE TABLE cotos_emergencia_preferencias (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  tipo_persona VARCHAR(20) NOT NULL,
  idpersona BIGINT NOT NULL,
  participa INT DEFAULT 1,
  actualizada_utc DATETIME(6),
  UNIQUE KEY persona (idcoto, tipo_persona, idpersona)
);

CREATE TABLE cotos_acceso_vigencias (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idpropiedad BIGINT,
  tipo_persona VARCHAR(20),
  idpersona BIGINT,
  iddispositivo BIGINT,
  modalidad VARCHAR(20),
  estado_sync VARCHAR(20),
  detalle_error TEXT,
  fin DATETIME,
  fin_aplicado DATETIME
);

CREATE TABLE cotos_acceso_credenciales (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idpropiedad BIGINT,
  tipo_persona VARCHAR(20),
  idpersona BIGINT,
  estado VARCHAR(20)
);

CREATE TABLE cotos_acceso_credencial_dispositivo (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcredencial BIGINT NOT NULL,
  iddispositivo BIGINT NOT NULL
);

-- Vehículos: catálogos, etiquetas (TAG) y la cola de bajas de TAG.
CREATE TABLE marca (id BIGINT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(80));
CREATE TABLE modelo (id BIGINT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(80));
CREATE TABLE color (id BIGINT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(80));

CREATE TABLE cotos_tags (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  codigo VARCHAR(60)
);

-- fotovehiculo guarda la foto JPEG en Base64 (texto).
CREATE TABLE cotos_vehiculos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idpropiedad BIGINT NOT NULL,
  idmiembro BIGINT,
  placas VARCHAR(12),
  marca VARCHAR(80),
  modelo VARCHAR(80),
  color VARCHAR(80),
  tipo VARCHAR(20),
  fotovehiculo LONGTEXT,
  autorizado TINYINT DEFAULT 0,
  idtag BIGINT,
  tag_acceso VARCHAR(60)
);

CREATE TABLE cotos_vehiculos_bajas (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idvehiculo BIGINT NOT NULL UNIQUE,
  idpropiedad BIGINT,
  idcliente BIGINT,
  idtag BIGINT,
  codigo VARCHAR(60)
);

-- Asambleas: los votos y las asistencias sólo los escriben los procedimientos de abajo.
CREATE TABLE cotos_asambleas (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  titulo VARCHAR(200),
  fecha_utc DATETIME,
  lugar VARCHAR(200),
  convocatoria TEXT,
  abre_utc DATETIME,
  cierra_utc DATETIME,
  estado VARCHAR(20)
);

CREATE TABLE cotos_asamblea_puntos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idasamblea BIGINT NOT NULL,
  orden INT,
  titulo VARCHAR(250)
);

CREATE TABLE cotos_asamblea_votos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idpunto BIGINT NOT NULL,
  idpropiedad BIGINT NOT NULL,
  idcliente BIGINT,
  voto VARCHAR(10) NOT NULL,
  creado_utc DATETIME,
  UNIQUE KEY voto_casa (idpunto, idpropiedad)
);

CREATE TABLE cotos_asamblea_asistencias (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idasamblea BIGINT NOT NULL,
  idpropiedad BIGINT NOT NULL,
  tipo VARCHAR(20) NOT NULL,
  idpersona BIGINT NOT NULL,
  nombre VARCHAR(250),
  idadmin BIGINT,
  confirmado_utc DATETIME,
  UNIQUE KEY persona (idasamblea, tipo, idpersona)
);

-- Documentos (reglamento y actas); texto_extraido lo llena el servicio de extracción.
CREATE TABLE cotos_documentos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  tipo VARCHAR(20),
  titulo VARCHAR(180),
  fecha_documento DATE,
  version INT DEFAULT 1,
  mime VARCHAR(100),
  texto LONGTEXT,
  archivo LONGBLOB,
  sha256 CHAR(64),
  hash_extraido CHAR(64),
  texto_extraido JSON,
  activo TINYINT DEFAULT 1
);

-- Cuotas, cobros preparados y caja (contabilidad y estado de cuenta).
CREATE TABLE cotos_cuotas_movimientos (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idcliente BIGINT,
  idpropiedad BIGINT,
  idbodega BIGINT DEFAULT 0,
  idcaja BIGINT DEFAULT 0,
  fecha DATE,
  folio_unico VARCHAR(60),
  tipo VARCHAR(20),
  importe DECIMAL(14,2),
  operacion_cobro VARCHAR(60)
);

CREATE TABLE cotos_cobros_preparados_casa (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idcliente BIGINT,
  idpropiedad BIGINT,
  operacion VARCHAR(60)
);

CREATE TABLE cotos_cobros_preparados (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  idcoto BIGINT NOT NULL,
  idcliente BIGINT,
  operacion VARCHAR(60)
);

CREATE TABLE cajaentradas (
  id BIGINT NOT NULL,
  idempresa BIGINT NOT NULL,
  idbodega BIGINT DEFAULT 0,
  idcaja BIGINT DEFAULT 0,
  fecha DATETIME,
  importe DECIMAL(14,2),
  idtipopago INT DEFAULT 0,
  clavesat INT DEFAULT 0,
  entradasalida INT DEFAULT 0,
  idlinea INT DEFAULT 0,
  idsublinea INT DEFAULT 0,
  soloreferencia INT DEFAULT 0,
  ingresocancelado INT DEFAULT 0,
  foliocancelado INT DEFAULT 0,
  foliounico VARCHAR(60)
);
CREATE TABLE cajaentradas2 LIKE cajaentradas;
CREATE TABLE cajaentradasarchivo LIKE cajaentradas;

CREATE TABLE conceptox (
  id INT PRIMARY KEY,
  dato VARCHAR(120)
);

-- Voto de una propiedad en un punto de asamblea: lo emite su titular (cliente y clave de la app),
-- con la votación abierta, una sola vez; una vez confirmado no se modifica.
DELIMITER //
CREATE PROCEDURE cotos_asamblea_votar(IN p_coto BIGINT, IN p_punto BIGINT, IN p_propiedad BIGINT,
    IN p_cliente BIGINT, IN p_clave VARCHAR(80), IN p_voto VARCHAR(10))
BEGIN
  IF p_voto IS NULL OR p_voto NOT IN ('FAVOR','CONTRA','NEUTRO') THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Elige un voto válido.';
  END IF;
  IF NOT EXISTS(SELECT 1 FROM clientes c WHERE c.id=p_cliente AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'AES_KEY_PLACEHOLDER') USING utf8mb4))=BINARY LOWER(CONVERT(p_clave USING utf8mb4))) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Tu clave ya no es válida. Vuelve a entrar.';
  END IF;
  IF NOT EXISTS(SELECT 1 FROM cotos_propiedades WHERE id=p_propiedad AND idcoto=p_coto AND idcliente=p_cliente AND activo=1) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Solo el titular de esta propiedad puede votar.';
  END IF;
  IF NOT EXISTS(SELECT 1 FROM cotos_asamblea_puntos p JOIN cotos_asambleas a ON a.id=p.idasamblea
      WHERE p.id=p_punto AND a.idcoto=p_coto AND a.estado='PUBLICADA' AND UTC_TIMESTAMP()>=a.abre_utc AND UTC_TIMESTAMP()<a.cierra_utc) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'La votación de este punto no está abierta.';
  END IF;
  IF EXISTS(SELECT 1 FROM cotos_asamblea_votos WHERE idpunto=p_punto AND idpropiedad=p_propiedad) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Esta propiedad ya votó este punto. Una vez confirmado no se modifica.';
  END IF;
  INSERT INTO cotos_asamblea_votos(idpunto,idpropiedad,idcliente,voto,creado_utc) VALUES(p_punto,p_propiedad,p_cliente,p_voto,UTC_TIMESTAMP());
  SELECT LAST_INSERT_ID() AS id;
END//

-- Asistencia confirmada por Administración (empleado activo de la comunidad con su clave) del
-- titular de una casa o de un miembro activo de esa casa; cada persona cuenta una vez.
CREATE PROCEDURE cotos_asamblea_asistencia_admin(IN p_coto BIGINT, IN p_asamblea BIGINT, IN p_propiedad BIGINT,
    IN p_tipo VARCHAR(20), IN p_persona BIGINT, IN p_admin BIGINT, IN p_clave VARCHAR(80))
BEGIN
  DECLARE v_nombre VARCHAR(250) DEFAULT NULL;
  IF NOT EXISTS(SELECT 1 FROM cotos_admin_app a JOIN empleados e ON e.id=a.idempleado
      WHERE a.idcoto=p_coto AND a.idempleado=p_admin AND a.activo=1 AND COALESCE(e.noactivado,0)=0
      AND BINARY LOWER(TRIM(CONVERT(AES_DECRYPT(e.codigo,'CLAVE_AES_EMPLEADO') USING utf8mb4)))=BINARY LOWER(TRIM(CONVERT(p_clave USING utf8mb4)))) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'El usuario no está habilitado como Administración de esta comunidad o su clave no es correcta.';
  END IF;
  IF NOT EXISTS(SELECT 1 FROM cotos_asambleas WHERE id=p_asamblea AND idcoto=p_coto AND estado='PUBLICADA') THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'La asamblea ya no está disponible.';
  END IF;
  IF p_tipo = 'TITULAR' THEN
    SELECT c.nombre INTO v_nombre FROM cotos_propiedades p JOIN clientes c ON c.id=p.idcliente
      WHERE p.id=p_propiedad AND p.idcoto=p_coto AND p.activo=1 AND c.id=p_persona;
  ELSEIF p_tipo = 'MIEMBRO' THEN
    SELECT m.nombre INTO v_nombre FROM cotos_propiedades p JOIN cotos_miembros m ON m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente
      WHERE p.id=p_propiedad AND p.idcoto=p_coto AND p.activo=1 AND m.id=p_persona AND m.activo=1;
  END IF;
  IF v_nombre IS NULL THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'La persona no pertenece a una casa activa de esta comunidad.';
  END IF;
  IF EXISTS(SELECT 1 FROM cotos_asamblea_asistencias WHERE idasamblea=p_asamblea AND tipo=p_tipo AND idpersona=p_persona) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'La asistencia de esta persona ya estaba confirmada.';
  END IF;
  INSERT INTO cotos_asamblea_asistencias(idasamblea,idpropiedad,tipo,idpersona,nombre,idadmin,confirmado_utc)
    VALUES(p_asamblea,p_propiedad,p_tipo,p_persona,v_nombre,p_admin,UTC_TIMESTAMP());
  SELECT LAST_INSERT_ID() AS id;
END//
DELIMITER ;
