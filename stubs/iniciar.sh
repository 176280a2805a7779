#!/usr/bin/env bash
# Starts the stubs' HTTPS server (stubs/servidor.py, Debian's /usr/bin/python3 with python3-pymysql) in the
# background on 127.0.0.1:443, unless something already answers there, and waits until it answers.
# The server loads the api_*.py modules when it starts: after adding one, stop it
# (kill $(cat /tmp/belvera-stubs.pid)) and run this again.
set -euo pipefail
cd "$(dirname "$0")"
vivo() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! vivo; then
  nohup /usr/bin/python3 -B servidor.py >/tmp/belvera-stubs.log 2>&1 &
  echo $! >/tmp/belvera-stubs.pid
  for _ in $(seq 30); do vivo && break; sleep 0.5; done
  vivo || { echo "El servidor de stubs no arrancó (ver /tmp/belvera-stubs.log)" >&2; exit 1; }
fi
echo "stubs en https://127.0.0.1:443"
