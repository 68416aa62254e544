#!/usr/bin/env bash
# Stand-in for the app's backend, which can't be had here: compiles the stub server
# (StubServer.java, Json.java) into <datadir>/classes when needed, creates its keystores in
# <datadir> when absent, and runs it in the foreground on https://127.0.0.1:<port>.
#
# Usage: run.sh <port> <datadir> [--mqtt-endpoint host:port]
# Files made in <datadir> (never commit them):
#   server.p12      TLS key + self-signed certificate for "localhost" (PKCS12, password changeit)
#   server.pem      that certificate
#   truststore.jks  truststore holding it (JKS, password changeit), for -Djavax.net.ssl.trustStore
#   iot-ca.p12      the stub's CA that signs IoT client certificates; iot-ca.pem its certificate
set -euo pipefail

if [ $# -lt 2 ]; then
  echo "usage: $0 <port> <datadir> [--mqtt-endpoint host:port]" >&2
  exit 2
fi
PORT=$1
DATA=$2
shift 2
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DATA"
DATA=$(cd "$DATA" && pwd)
BIN=${JAVA_HOME:+$JAVA_HOME/bin/}
PASS=changeit
LOG=$DATA/keytool.log

CLASSES=$DATA/classes
if [ ! -f "$CLASSES/StubServer.class" ] ||
   [ -n "$(find "$HERE" -maxdepth 1 -name '*.java' -newer "$CLASSES/StubServer.class")" ]; then
  rm -rf "$CLASSES"
  mkdir -p "$CLASSES"
  "${BIN}javac" --release 17 -d "$CLASSES" "$HERE"/*.java
fi

kt() {
  if ! "${BIN}keytool" "$@" >>"$LOG" 2>&1; then
    echo "keytool $1 failed; see $LOG" >&2
    exit 1
  fi
}

if [ ! -f "$DATA/server.p12" ]; then
  kt -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
     -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
     -storetype PKCS12 -keystore "$DATA/server.p12" -storepass $PASS -keypass $PASS
  rm -f "$DATA/truststore.jks" "$DATA/server.pem"
fi
if [ ! -f "$DATA/truststore.jks" ]; then
  kt -exportcert -rfc -alias localhost -keystore "$DATA/server.p12" -storepass $PASS -file "$DATA/server.pem"
  kt -importcert -noprompt -alias localhost -file "$DATA/server.pem" \
     -storetype JKS -keystore "$DATA/truststore.jks" -storepass $PASS
fi
if [ ! -f "$DATA/iot-ca.p12" ]; then
  kt -genkeypair -alias iotca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub IoT CA" \
     -ext "BC:c=ca:true" -ext "KU:c=keyCertSign,cRLSign" \
     -storetype PKCS12 -keystore "$DATA/iot-ca.p12" -storepass $PASS -keypass $PASS
  rm -f "$DATA/iot-ca.pem"
fi
if [ ! -f "$DATA/iot-ca.pem" ]; then
  kt -exportcert -rfc -alias iotca -keystore "$DATA/iot-ca.p12" -storepass $PASS -file "$DATA/iot-ca.pem"
fi

exec "${BIN}java" -cp "$CLASSES" StubServer --port "$PORT" --data "$DATA" "$@"
