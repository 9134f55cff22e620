#!/usr/bin/env bash
# Stops the stand-in API server started by stubs/start.sh (pid file in $STUB_DIR, default stubs/.run).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STUB_DIR="${STUB_DIR:-$here/.run}"
pidfile="$STUB_DIR/server.pid"
[ -f "$pidfile" ] || { echo "stub server not running (no pid file)" >&2; exit 0; }
pid="$(cat "$pidfile")"
if kill -0 "$pid" 2>/dev/null && grep -q "server.py" "/proc/$pid/cmdline" 2>/dev/null; then
    kill -TERM "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
    echo "stub server stopped (pid $pid)" >&2
else
    echo "stub server not running (stale pid $pid)" >&2
fi
rm -f "$pidfile" "$STUB_DIR/ready"
