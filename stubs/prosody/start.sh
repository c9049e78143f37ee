#!/bin/bash
# Starts the stand-in chat server (Debian's prosody, `apt-get install -y prosody`) in the
# background on 127.0.0.1:5222 with stubs/prosody/prosody.cfg.lua, and waits until the port
# answers. Does nothing when it is already running. Data, pid and log: $STARS_RUN_DIR
# (default /tmp/stars-run). Usage: bash stubs/prosody/start.sh
#
# Add an account (name@chat.example), with the same STARS_RUN_DIR as the running server:
#   prosodyctl --config /ABS/PATH/stubs/prosody/prosody.cfg.lua register NAME chat.example PASSWORD
# (exit 0; for an existing name it sets the password anew).
set -e
here=$(cd "$(dirname "$0")" && pwd)
export STARS_RUN_DIR="${STARS_RUN_DIR:-/tmp/stars-run}"
mkdir -p "$STARS_RUN_DIR/data"

answers() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if answers; then
    exit 0
fi
prosody --config "$here/prosody.cfg.lua" -D
i=0
until answers; do
    i=$((i + 1))
    if [ "$i" -gt 100 ]; then
        echo "prosody did not open 5222; see $STARS_RUN_DIR/prosody.err" >&2
        exit 1
    fi
    sleep 0.1
done
