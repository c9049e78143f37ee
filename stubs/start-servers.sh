#!/usr/bin/env bash
# Starts the servers the app talks to, as stand-ins on this machine, and does nothing
# for a server that is already running:
#   - prosody, through stubs/prosody/start.sh;
#   - the backend stand-in stubs/backend/BackendServer.java, HTTPS on 127.0.0.1:443.
# The app keeps its real host names (https://chat-host.example, msg3.messenger.example, ...). A JVM
# reaches the stand-ins when it is given the files made here, in $STARS_RUN_DIR (/tmp/stars-run):
#   -Djdk.net.hosts.file=/tmp/stars-run/hosts                   every *.example host -> 127.0.0.1
#   -Djavax.net.ssl.trustStore=/tmp/stars-run/truststore.jks    the throwaway certificate
#   -Djavax.net.ssl.trustStorePassword=changeit
# Also made: server.p12 (the backend's key), server.crt (its certificate, PEM), backend.pid and
# backend.log.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${STARS_RUN_DIR:-/tmp/stars-run}
PORT=${BACKEND_PORT:-443}
mkdir -p "$RUN"

running() { [ -f "$RUN/backend.pid" ] && grep -qs BackendServer "/proc/$(cat "$RUN/backend.pid")/cmdline"; }

# Host names: every *.example name in the app's code and resources, plus localhost (a hosts file
# given to the JVM replaces the system resolver).
hosts=$( { echo localhost; grep -rhoE '\b[a-z0-9-]+(\.[a-z0-9-]+)*\.example\b' "$ROOT/src/main"; } | sort -u)
map=$(for h in $hosts; do echo "127.0.0.1 $h"; done)
if [ ! -s "$RUN/truststore.jks" ] || [ "$map" != "$(cat "$RUN/hosts" 2>/dev/null)" ]; then
    if running; then kill "$(cat "$RUN/backend.pid")"; sleep 1; fi
    rm -f "$RUN"/server.p12 "$RUN"/server.crt "$RUN"/truststore.jks
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
    keytool -genkeypair -alias stars -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=chat-host.example" \
        -ext "san=$san" -storetype PKCS12 -keystore "$RUN/server.p12" -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -rfc -alias stars -keystore "$RUN/server.p12" -storepass changeit -file "$RUN/server.crt" 2>/dev/null
    keytool -importcert -noprompt -alias stars -file "$RUN/server.crt" -storetype JKS \
        -keystore "$RUN/truststore.jks" -storepass changeit 2>/dev/null
    echo "$map" > "$RUN/hosts"
fi

bash "$ROOT/stubs/prosody/start.sh"

if ! running; then
    STARS_RUN_DIR=$RUN BACKEND_PORT=$PORT KEYSTORE="$RUN/server.p12" \
        PROSODYCTL=${PROSODYCTL-prosodyctl --config $ROOT/stubs/prosody/prosody.cfg.lua} \
        nohup java "$ROOT/stubs/backend/BackendServer.java" >> "$RUN/backend.log" 2>&1 &
    echo $! > "$RUN/backend.pid"
fi
for _ in $(seq 120); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "start-servers: backend stand-in answers on https://127.0.0.1:$PORT (log $RUN/backend.log)"
        exit 0
    fi
    # Alive by its pid, not by its command line: a child just forked is not yet java.
    kill -0 "$(cat "$RUN/backend.pid")" 2>/dev/null || break
    sleep 0.5
done
echo "start-servers: the backend stand-in did not start; see $RUN/backend.log" >&2
tail -n 20 "$RUN/backend.log" >&2
exit 1
