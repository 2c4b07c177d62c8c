#!/bin/bash
# Stands in for the app's server host: makes the TLS key for the placeholder host names, and starts
# or stops the server stand-in (stub.server.StubServer) in the background.
#   run.sh keys              target/stub-server/keystore.p12 (server key, SAN = every name in ./hosts)
#                            and target/stub-server/truststore.p12 (JDK CAs + that certificate)
#   run.sh start [stateDir]  keys, then starts the server (state in target/stub-server/state by
#                            default), waits until it prints "ready"
#   run.sh stop              stops the server started by start (pid in target/stub-server/server.pid)
set -e
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
out="$root/target/stub-server"
pass=changeit
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"
mkdir -p "$out"

keys() {
    [ -f "$out/keystore.p12" ] && [ -f "$out/truststore.p12" ] && return 0
    rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/server.crt"
    local names
    names=$(grep -v '^#' "$here/hosts" | awk '$2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}')
    keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=server.example" -ext "SAN=$names" \
        -keystore "$out/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass
    keytool -exportcert -rfc -alias stub-server -keystore "$out/keystore.p12" -storepass $pass -file "$out/server.crt"
    local cacerts
    cacerts="$(dirname "$(readlink -f "$(command -v "$java")")")/../lib/security/cacerts"
    if [ -f "$cacerts" ]; then
        keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass $pass \
            -destkeystore "$out/truststore.p12" -deststoretype PKCS12 -deststorepass $pass >/dev/null 2>&1 || true
    fi
    keytool -importcert -noprompt -alias stub-server -file "$out/server.crt" \
        -keystore "$out/truststore.p12" -storetype PKCS12 -storepass $pass
}

running() {
    [ -f "$out/server.pid" ] && kill -0 "$(cat "$out/server.pid")" 2>/dev/null
}

start() {
    keys
    if running; then
        echo "already running (pid $(cat "$out/server.pid"))"
        return 0
    fi
    # Built with the test sources into target/test-classes; compiled alone when that copy is
    # missing or older than the sources.
    local classes="$root/target/test-classes"
    local main="$classes/stub/server/StubServer.class"
    if [ ! -f "$main" ] || [ -n "$(find "$here/java" -name '*.java' -newer "$main")" ]; then
        classes="$out/classes"
        mkdir -p "$classes"
        javac -nowarn -d "$classes" "$here"/java/stub/server/*.java
    fi
    local state="${1:-$out/state}"
    mkdir -p "$state"
    "$java" -Djava.awt.headless=true -cp "$classes" stub.server.StubServer \
        "$state" "$out/keystore.p12" $pass >"$out/server.log" 2>&1 &
    echo $! >"$out/server.pid"
    for _ in $(seq 1 100); do
        if grep -q '^ready$' "$out/server.log"; then
            echo "ready (pid $(cat "$out/server.pid"), state $state)"
            return 0
        fi
        if ! running; then
            cat "$out/server.log" >&2
            rm -f "$out/server.pid"
            return 1
        fi
        sleep 0.2
    done
    echo "no ready after 20 s, see $out/server.log" >&2
    return 1
}

stop() {
    if running; then
        local pid
        pid=$(cat "$out/server.pid")
        kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
        echo "stopped (pid $pid)"
    fi
    rm -f "$out/server.pid"
}

case "$1" in
    keys) keys ;;
    start) start "$2" ;;
    stop) stop ;;
    *) echo "usage: $0 keys | start [stateDir] | stop" >&2; exit 2 ;;
esac
