#!/usr/bin/env bash
# Starts the stand-in API server (stubs/server.py) in the background, waits until it listens,
# then prints the JVM options that point arena.example/api.example at it and trust its
# certificate. Env: STUB_DIR (default stubs/.run), STUB_PORT (default 443). Messages go to
# stderr; stdout carries only the options (also written to $STUB_DIR/java-opts).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export STUB_DIR="${STUB_DIR:-$here/.run}"
mkdir -p "$STUB_DIR"
STUB_DIR="$(cd "$STUB_DIR" && pwd)"
pidfile="$STUB_DIR/server.pid"

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null \
    && grep -q "server.py" "/proc/$(cat "$pidfile")/cmdline" 2>/dev/null; }

if running && [ -f "$STUB_DIR/ready" ]; then
    echo "stub server already running (pid $(cat "$pidfile"))" >&2
else
    rm -f "$STUB_DIR/ready"
    nohup python3 "$here/server.py" >"$STUB_DIR/server.log" 2>&1 </dev/null &
    echo $! >"$pidfile"
    for _ in $(seq 1 300); do
        [ -f "$STUB_DIR/ready" ] && break
        if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
            echo "stub server failed to start:" >&2; cat "$STUB_DIR/server.log" >&2
            rm -f "$pidfile"; exit 1
        fi
        sleep 0.1
    done
    [ -f "$STUB_DIR/ready" ] || { echo "stub server did not become ready" >&2; exit 1; }
    echo "stub server running (pid $(cat "$pidfile"), log $STUB_DIR/server.log)" >&2
fi
opts="-Djdk.net.hosts.file=$STUB_DIR/hosts -Djavax.net.ssl.trustStore=$STUB_DIR/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
echo "$opts" >"$STUB_DIR/java-opts"
echo "$opts"
