#!/usr/bin/env bash
# Starts the chat server (Debian's prosody, stubs/prosody.cfg.lua) in the background on 127.0.0.1:5222 for
# the chat domain mensajeria.example, unless something already answers there, and waits until it answers.
# Stop it with kill $(cat /tmp/belvera-prosody/prosody.pid).
set -euo pipefail
cd "$(dirname "$0")"
vivo() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if ! vivo; then
  mkdir -p /tmp/belvera-prosody
  nohup prosody --config "$PWD/prosody.cfg.lua" >/tmp/belvera-prosody/salida.log 2>&1 &
  for _ in $(seq 30); do vivo && break; sleep 0.5; done
  vivo || { echo "El servidor de chat no arrancó (ver /tmp/belvera-prosody/)" >&2; exit 1; }
fi
echo "chat en xmpp://127.0.0.1:5222 (mensajeria.example)"
