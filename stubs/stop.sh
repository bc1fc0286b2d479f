#!/usr/bin/env bash
# Stops the stand-in servers started by stubs/start.sh (the process in target/stubs/pid).
set -uo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")/.."

PIDFILE=target/stubs/pid
if [[ ! -f $PIDFILE ]]; then
    echo "stubs: not running (no $PIDFILE)"
    exit 0
fi
PID=$(cat "$PIDFILE")
# Only end the process if it is still the stand-in (the pid may have been reused).
if kill -0 "$PID" 2>/dev/null && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q 'Stubs.java'; then
    kill "$PID"
    for _ in $(seq 1 20); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.5
    done
    if kill -0 "$PID" 2>/dev/null; then
        kill -9 "$PID" 2>/dev/null || true
    fi
    echo "stubs: stopped (pid $PID)"
else
    echo "stubs: pid $PID is not running"
fi
rm -f "$PIDFILE"
