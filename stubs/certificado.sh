#!/usr/bin/env bash
# Makes the stubs' self-signed TLS certificate (certificado.pem, clave.pem) for every host listed in hosts
# (except localhost) and the trust store the tests' JVM uses (confianza.p12, password "belvera").
# Run it again after adding a host to hosts.
set -euo pipefail
cd "$(dirname "$0")"
sans=$(awk '!/^#/ {for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sDNS:%s", (n++ ? "," : ""), $i}' hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 7300 -subj "/CN=servicio.example" \
  -addext "subjectAltName=$sans" -keyout clave.pem -out certificado.pem 2>/dev/null
rm -f confianza.p12
keytool -importcert -noprompt -alias stubs -file certificado.pem -keystore confianza.p12 -storetype PKCS12 -storepass belvera >/dev/null 2>&1
