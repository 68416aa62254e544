#!/usr/bin/env bash
# The README's test command: builds the app and runs every test under Robolectric, with the
# stand-in server (stubs/server) running on localhost and stopped after.
# Extra arguments go to Maven (e.g. -Dtest=Name); STUB_PORT and STUB_DATA move the server.
set -euo pipefail
cd "$(dirname "$0")/.."
data=${STUB_DATA:-$PWD/target/stub-server}
port=${STUB_PORT:-18443}
stubs/server/stop.sh "$data" >/dev/null 2>&1 || true
stubs/server/start-bg.sh "$port" "$data"
trap 'stubs/server/stop.sh "$data" >/dev/null 2>&1 || true' EXIT
mvn -B "$@" test -Dtest.argLine="-Djavax.net.ssl.trustStore=$data/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit -Dstub.host=localhost:$port"
