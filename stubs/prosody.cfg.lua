-- Chat server (XMPP) for the chat domain mensajeria.example: Debian's Prosody with this configuration, started by
-- stubs/prosody.sh on 127.0.0.1:5222. Phones create their own account by in-band registration (XEP-0077), as
-- ChatCoto does; TLS uses the stubs' certificate (stubs/certificado.pem, made by stubs/certificado.sh for the
-- hosts of stubs/hosts), which the tests' JVM trusts. Accounts and offline messages live in /tmp/belvera-prosody.
run_as_root = true
pidfile = "/tmp/belvera-prosody/prosody.pid"
data_path = "/tmp/belvera-prosody"
log = { info = "/tmp/belvera-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "disco", "roster", "saslauth", "tls", "register", "ping", "offline" }
modules_disabled = { "s2s" }
allow_registration = true
c2s_require_encryption = true
authentication = "internal_hashed"

VirtualHost "mensajeria.example"
    ssl = { certificate = "certificado.pem", key = "clave.pem" }
