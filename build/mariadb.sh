#!/usr/bin/env bash
# Local database for the tests and for trying the app by hand: starts Debian's MariaDB on loopback
# (reusing one that already answers on the port), creates the test database and its users and loads the
# schema src/main/sql/comunidad.sql into it (the database is created anew each time: no rows).
# Users: $BELVERA_DB_USER (mysql_native_password) and ${BELVERA_DB_USER}_ed (ed25519, which the app's
# own client does not speak, so the app falls back to JDBC), both with password $BELVERA_DB_CLAVE; they may also
# create and drop scratch databases named ${BELVERA_DB_NAME}_*.
# Settings (environment; the defaults are the ones pom.xml gives the tests):
#   BELVERA_DB_PORT=3306 BELVERA_DB_NAME=belvera BELVERA_DB_USER=belvera BELVERA_DB_CLAVE=belvera
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${BELVERA_DB_PORT:-3306} NAME=${BELVERA_DB_NAME:-belvera} USR=${BELVERA_DB_USER:-belvera} CLAVE=${BELVERA_DB_CLAVE:-belvera}
vivo() { mariadb-admin --protocol=tcp -h 127.0.0.1 -P "$PORT" ping >/dev/null 2>&1; }
if ! vivo; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  nohup mysqld_safe --bind-address=127.0.0.1 --port="$PORT" >/tmp/belvera-mariadb.log 2>&1 &
  for _ in $(seq 60); do vivo && break; sleep 1; done
  vivo || { echo "MariaDB no arrancó (ver /tmp/belvera-mariadb.log)" >&2; exit 1; }
fi
[ "$(mariadb -u root -N -e "SELECT COUNT(*) FROM information_schema.PLUGINS WHERE PLUGIN_NAME='ed25519'")" = 1 ] ||
  mariadb -u root -e "INSTALL SONAME 'auth_ed25519'"
mariadb -u root <<SQL
DROP DATABASE IF EXISTS \`$NAME\`;
CREATE DATABASE \`$NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE OR REPLACE USER '$USR'@'%' IDENTIFIED VIA mysql_native_password USING PASSWORD('$CLAVE');
CREATE OR REPLACE USER '$USR'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('$CLAVE');
CREATE OR REPLACE USER '${USR}_ed'@'%' IDENTIFIED VIA ed25519 USING PASSWORD('$CLAVE');
CREATE OR REPLACE USER '${USR}_ed'@'localhost' IDENTIFIED VIA ed25519 USING PASSWORD('$CLAVE');
GRANT ALL ON \`$NAME\`.* TO '$USR'@'%', '$USR'@'localhost', '${USR}_ed'@'%', '${USR}_ed'@'localhost';
GRANT ALL ON \`${NAME}\\_%\`.* TO '$USR'@'%', '$USR'@'localhost', '${USR}_ed'@'%', '${USR}_ed'@'localhost';
SQL
mariadb -u root "$NAME" < src/main/sql/comunidad.sql
echo "MariaDB en 127.0.0.1:$PORT, base $NAME, usuario $USR"
