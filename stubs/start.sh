#!/bin/bash
# Stand-in for the app's server: compiles (when needed) and starts the stand-in HTTP +
# chat session manager (stubs/server) and Debian's glacier2router on loopback, in the background.
# Idempotent: does nothing when both are already up. Settings (env, with defaults):
#   APP_SERVER_PORT=18080  APP_ROUTER_PORT=14063  APP_SM_PORT=14064
#   APP_DATA_DIR=<stubs>/run/data  APP_RUN_DIR=<stubs>/run
set -e
STUBS="$(cd "$(dirname "$0")" && pwd)"
SRV="$STUBS/server"
TARGET="$SRV/target"
RUN="${APP_RUN_DIR:-$STUBS/run}"
APP_SERVER_PORT="${APP_SERVER_PORT:-18080}"
APP_ROUTER_PORT="${APP_ROUTER_PORT:-14063}"
APP_SM_PORT="${APP_SM_PORT:-14064}"
APP_DATA_DIR="${APP_DATA_DIR:-$RUN/data}"
ICE_CP=/usr/share/java/ice-compat-3.7.8.jar:/usr/share/java/glacier2-compat-3.7.8.jar
SLICE="$STUBS/../src/main/slice/ChatIce.ice"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

mkdir -p "$RUN" "$APP_DATA_DIR"

if alive "$RUN/server.pid" && alive "$RUN/router.pid" && port_open "$APP_SERVER_PORT" && port_open "$APP_ROUTER_PORT"; then
    echo "stand-in already up (http $APP_SERVER_PORT, router $APP_ROUTER_PORT)"
    exit 0
fi

# compile when a source (or the Slice file) is newer than the build stamp
STAMP="$TARGET/classes/.built"
if [ ! -f "$STAMP" ] || [ -n "$(find "$SRV/src" "$SLICE" -newer "$STAMP" -print -quit)" ]; then
    rm -rf "$TARGET/slice" "$TARGET/classes"
    mkdir -p "$TARGET/slice" "$TARGET/classes"
    slice2java --compat -I/usr/share/ice/slice --output-dir "$TARGET/slice" "$SLICE"
    javac -nowarn -encoding UTF-8 -d "$TARGET/classes" -cp "$ICE_CP" $(find "$TARGET/slice" "$SRV/src" -name '*.java') 2>&1 | grep -v '^Note:' || true
    [ -f "$TARGET/classes/standin/Main.class" ] || { echo "stand-in build failed" >&2; exit 1; }
    touch "$STAMP"
fi

if ! alive "$RUN/server.pid"; then
    if port_open "$APP_SERVER_PORT" || port_open "$APP_SM_PORT"; then
        echo "port $APP_SERVER_PORT or $APP_SM_PORT is taken by another process" >&2; exit 1
    fi
    APP_SERVER_PORT="$APP_SERVER_PORT" APP_SM_PORT="$APP_SM_PORT" APP_DATA_DIR="$APP_DATA_DIR" APP_WEB_DIR="$SRV/web" \
        nohup java -Djava.awt.headless=true -cp "$TARGET/classes:$ICE_CP" standin.Main >"$RUN/server.log" 2>&1 &
    echo $! >"$RUN/server.pid"
fi

# the router asks the session manager at start, so let the server come up first
for i in $(seq 1 150); do
    port_open "$APP_SERVER_PORT" && port_open "$APP_SM_PORT" && break
    alive "$RUN/server.pid" || break
    sleep 0.2
done

if ! alive "$RUN/router.pid"; then
    if port_open "$APP_ROUTER_PORT"; then
        echo "port $APP_ROUTER_PORT is taken by another process" >&2; exit 1
    fi
    nohup glacier2router --Ice.Config="$SRV/glacier2router.cfg" \
        "--Glacier2.Client.Endpoints=tcp -h 127.0.0.1 -p $APP_ROUTER_PORT" \
        "--Glacier2.SessionManager=ChatSessionManager:tcp -h 127.0.0.1 -p $APP_SM_PORT" \
        >"$RUN/router.log" 2>&1 &
    echo $! >"$RUN/router.pid"
fi

for i in $(seq 1 150); do
    if port_open "$APP_SERVER_PORT" && port_open "$APP_SM_PORT" && port_open "$APP_ROUTER_PORT"; then
        echo "stand-in up: http 127.0.0.1:$APP_SERVER_PORT, router 127.0.0.1:$APP_ROUTER_PORT, data $APP_DATA_DIR"
        exit 0
    fi
    if ! alive "$RUN/server.pid" || ! alive "$RUN/router.pid"; then break; fi
    sleep 0.2
done
echo "stand-in did not come up; see $RUN/server.log and $RUN/router.log" >&2
exit 1
