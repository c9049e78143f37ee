-- Stand-in chat server config: Debian's prosody on loopback for development and CI.
-- Users live on chat.example (name@chat.example); groups live on the MUC component
-- conference.messenger.example. Data, pid and log go to $STARS_RUN_DIR (default /tmp/stars-run).
-- Started by stubs/prosody/start.sh; accounts are added with prosodyctl register (see start.sh).

local run_dir = ENV_STARS_RUN_DIR or "/tmp/stars-run"

-- CI and the developers' machines run everything as root.
run_as_root = true
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
log = { info = run_dir .. "/prosody.log", error = run_dir .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
-- WebSocket (RFC 7395) for isWebSocketEnabled: ws://127.0.0.1:5280/xmpp-websocket
http_interfaces = { "127.0.0.1" }
http_ports = { 5280 }
https_ports = {}

-- No certificate (the folder holds none): plain c2s on loopback.
certificates = run_dir .. "/data"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

modules_enabled = {
    "roster"; "saslauth"; "disco"; "private"; "vcard_legacy"; "bookmarks"; "pep";
    "blocklist"; "ping"; "time"; "version"; "posix"; "websocket";
}
modules_disabled = { "s2s" }

VirtualHost "chat.example"

Component "conference.messenger.example" "muc"
    restrict_room_creation = false
    muc_room_locking = false
