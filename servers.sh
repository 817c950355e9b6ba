#!/usr/bin/env bash
# Starts the backends the app talks to, all on this machine (loopback only): PostgreSQL 15 in a
# private cluster (127.0.0.1:5433), parse-server (http://127.0.0.1:1337/parse) and the TinyURL
# stand-in (http://127.0.0.1:8099). Waits until parse-server and the stand-in answer, runs the
# given command, then stops them all. On a clean checkout it first installs parse-server (npm ci).
# Usage: bash servers.sh COMMAND [ARGS...]
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
state=${BLUEPRINT_SERVERS_DIR:-/tmp/blueprint-servers}
pgbin=/usr/lib/postgresql/15/bin
# The ids the app's settings (res/values/strings.xml) name.
app_id=blueprint-app
rest_key=blueprint-rest-key

[ -d "$root/server/node_modules" ] || (cd "$root/server" && npm ci --no-audit --no-fund --loglevel=error)

pids=()
stop() {
    for pid in "${pids[@]}"; do kill -TERM "$pid" 2>/dev/null || true; done
    runuser -u postgres -- "$pgbin/pg_ctl" -D "$state/data" -m fast stop >/dev/null 2>&1 || true
}
trap stop EXIT

port_free() { ! (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for port in 5433 1337 8099; do
    port_free "$port" || { echo "servers.sh: port $port is already in use" >&2; exit 1; }
done

if [ ! -d "$state/data" ]; then
    install -d -o postgres -g postgres -m 700 "$state" "$state/data" "$state/sock"
    runuser -u postgres -- "$pgbin/initdb" -D "$state/data" -U postgres -E UTF8 --locale=C.UTF-8 \
        --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
runuser -u postgres -- "$pgbin/pg_ctl" -D "$state/data" -l "$state/server.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p 5433 -k $state/sock" start >/dev/null
psql_() { runuser -u postgres -- psql -h "$state/sock" -p 5433 -U postgres -v ON_ERROR_STOP=1 -tAc "$1"; }
[ -n "$(psql_ "SELECT 1 FROM pg_roles WHERE rolname = 'blueprint'")" ] ||
    psql_ "CREATE ROLE blueprint LOGIN PASSWORD 'blueprint'" >/dev/null
[ -n "$(psql_ "SELECT 1 FROM pg_database WHERE datname = 'blueprint'")" ] ||
    psql_ "CREATE DATABASE blueprint OWNER blueprint" >/dev/null

mkdir -p "$state/parse-logs"
PARSE_SERVER_LOGS_FOLDER="$state/parse-logs" node "$root/server/node_modules/parse-server/bin/parse-server" \
    --appId "$app_id" --restAPIKey "$rest_key" --masterKey blueprint-master-key \
    --databaseURI postgres://blueprint:blueprint@127.0.0.1:5433/blueprint \
    --host 127.0.0.1 --port 1337 --mountPath /parse --serverURL http://127.0.0.1:1337/parse \
    --allowClientClassCreation true > "$state/parse-server.log" 2>&1 &
pids+=($!)
node "$root/stubs/tinyurl/tinyurl-server.js" 8099 > "$state/tinyurl.log" 2>&1 &
pids+=($!)

for _ in $(seq 1 120); do
    for pid in "${pids[@]}"; do
        kill -0 "$pid" 2>/dev/null || { echo "servers.sh: a server exited; see $state/*.log" >&2; exit 1; }
    done
    if curl -sf http://127.0.0.1:1337/parse/health >/dev/null &&
        curl -sf "http://127.0.0.1:8099/api-create.php?url=http://127.0.0.1/" >/dev/null; then
        "$@"
        exit $?
    fi
    sleep 0.5
done
echo "servers.sh: the servers did not answer in time; see $state/*.log" >&2
exit 1
