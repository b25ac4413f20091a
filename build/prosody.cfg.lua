-- Local Prosody for the chat tests: loopback only, no TLS offered, PLAIN allowed, vCard on.
-- build/xmpp starts it with this file; the data folder is made by that script.
daemonize = false
pidfile = "/tmp/softphone-prosody/prosody.pid"
data_path = "/tmp/softphone-prosody/data"
log = { info = "/tmp/softphone-prosody/prosody.log" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
modules_enabled = { "roster", "saslauth", "disco", "vcard", "presence", "message", "iq", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "pbx.example"
