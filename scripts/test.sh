#!/usr/bin/env bash
# The README's test command: builds the app and runs every test under Robolectric, with the
# stand-in server (stubs/server) and the MQTT broker (stubs/mosquitto) running on localhost and
# stopped after.
# Extra arguments go to Maven (e.g. -Dtest=Name); STUB_PORT and STUB_DATA move the server,
# MQTT_PORT (plain), MQTTS_PORT (TLS) and MQTT_DATA the broker (by default beside the server's).
set -euo pipefail
cd "$(dirname "$0")/.."
data=${STUB_DATA:-$PWD/target/stub-server}
port=${STUB_PORT:-18443}
mqdata=${MQTT_DATA:-$data-mqtt}
mqport=${MQTT_PORT:-$((port + 1000))}
mqtlsport=${MQTTS_PORT:-$((port + 2000))}
# The broker's name in the endpoint the server's IoT connector hands out (the AWS IoT SDK reads a
# region from it); the tests' JVM resolves it to 127.0.0.1 through $mqdata/hosts.
mqhost=broker.iot.us-east-1.localhost
stubs/server/stop.sh "$data" >/dev/null 2>&1 || true
stubs/mosquitto/stop.sh "$mqdata" >/dev/null 2>&1 || true
stubs/server/start-bg.sh "$port" "$data" --mqtt-endpoint "$mqhost:$mqtlsport"
trap 'stubs/server/stop.sh "$data" >/dev/null 2>&1 || true' EXIT
stubs/mosquitto/start.sh "$mqdata" "$data" "$mqport" "$mqtlsport" "$mqhost"
trap 'stubs/mosquitto/stop.sh "$mqdata" >/dev/null 2>&1 || true; stubs/server/stop.sh "$data" >/dev/null 2>&1 || true' EXIT
# --add-opens: Paho reads a host:port endpoint (the SDK appends its own port) through java.net.URI's fields;
# Robolectric's native graphics hand java.io.FileDescriptor's fd around when files are decoded.
mvn -B "$@" test -Dtest.argLine="-Djavax.net.ssl.trustStore=$mqdata/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit -Dstub.host=localhost:$port -Djdk.net.hosts.file=$mqdata/hosts --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED -Dmqtt.port=$mqport -Dmqtts.port=$mqtlsport -Dmqtt.data=$mqdata"
