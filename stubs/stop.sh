#!/bin/bash
# Stand-in for the app's server: stops what stubs/start.sh started (by the pids it
# wrote under stubs/run/, or APP_RUN_DIR). The state under the data dir is kept.
STUBS="$(cd "$(dirname "$0")" && pwd)"
RUN="${APP_RUN_DIR:-$STUBS/run}"
for name in router server; do
    f="$RUN/$name.pid"
    [ -f "$f" ] || continue
    pid="$(cat "$f")"
    if kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$f"
done
echo "stand-in stopped"
