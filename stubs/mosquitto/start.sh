#!/usr/bin/env bash
# Stand-in for the app's MQTT broker, which can't be had here: starts Debian's mosquitto in the
# background with the configuration in this directory (mosquitto.conf), on 127.0.0.1 only, and
# waits until both listeners are up. Stop it with stop.sh <datadir>.
#
# Usage: start.sh <datadir> <stub-datadir> <plain-port> <tls-port> <tls-host>
#        start.sh <datadir>      (starts it again with what an earlier start made in <datadir>)
#   <stub-datadir>  the stub server's data dir: its iot-ca.p12 / iot-ca.pem (the CA that signs the
#                   IoT client certificates) and truststore.jks; the stub server must have run once
#   <tls-host>      the host name in the endpoint the stub server's IoT connector hands out
#                   (its --mqtt-endpoint <tls-host>:<tls-port>)
# Files made in <datadir> (never commit them):
#   ca.pem             copy of the stub's iot-ca.pem: the broker accepts client certificates it signed
#   server.p12, server-key.pem, server-cert.pem
#                      the broker's key and certificate (localhost, <tls-host>, 127.0.0.1), signed
#                      by the stub's CA
#   truststore.jks     the stub's truststore.jks plus that CA (password changeit): a client JVM
#                      given it trusts both the stub server and the broker
#   hosts              "127.0.0.1 localhost <tls-host> <this machine>", for a client JVM's
#                      -Djdk.net.hosts.file (the AWS IoT SDK wants an endpoint name with a region
#                      in it, which no resolver here maps to 127.0.0.1)
#   mosquitto.conf, mosquitto.pid, mosquitto.log, mosquitto.out
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
if [ $# -ne 1 ] && [ $# -ne 5 ]; then
  echo "usage: $0 <datadir> <stub-datadir> <plain-port> <tls-port> <tls-host>  |  $0 <datadir>" >&2
  exit 2
fi
mkdir -p "$1"
DATA=$(cd "$1" && pwd)
PIDFILE=$DATA/mosquitto.pid
BIN=${JAVA_HOME:+$JAVA_HOME/bin/}
PASS=changeit

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "mosquitto already running (pid $(cat "$PIDFILE")); stop it first with stop.sh $DATA" >&2
  exit 1
fi

if [ $# -eq 5 ]; then
  STUB=$(cd "$2" && pwd)
  PLAIN=$3
  TLS=$4
  HOST=$5
  for f in iot-ca.p12 iot-ca.pem truststore.jks; do
    [ -f "$STUB/$f" ] || { echo "missing $STUB/$f: start the stub server (stubs/server) first" >&2; exit 1; }
  done
  LOG=$DATA/keytool.log
  kt() {
    if ! "${BIN}keytool" "$@" >>"$LOG" 2>&1; then
      echo "keytool $1 failed; see $LOG" >&2
      exit 1
    fi
  }
  cp "$STUB/iot-ca.pem" "$DATA/ca.pem"
  rm -f "$DATA/server.p12" "$DATA/server.csr" "$DATA/server-cert.pem" "$DATA/server-key.pem" "$DATA/truststore.jks"
  kt -genkeypair -alias broker -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
     -storetype PKCS12 -keystore "$DATA/server.p12" -storepass $PASS -keypass $PASS
  kt -certreq -alias broker -keystore "$DATA/server.p12" -storepass $PASS -file "$DATA/server.csr"
  kt -gencert -alias iotca -keystore "$STUB/iot-ca.p12" -storepass $PASS -rfc -validity 3650 \
     -infile "$DATA/server.csr" -outfile "$DATA/server-cert.pem" \
     -ext "SAN=dns:localhost,dns:$HOST,ip:127.0.0.1" -ext "KU=digitalSignature,keyEncipherment" \
     -ext "EKU=serverAuth"
  rm -f "$DATA/server.csr"
  openssl pkcs12 -in "$DATA/server.p12" -passin pass:$PASS -nocerts -nodes 2>>"$LOG" \
    | openssl pkey -out "$DATA/server-key.pem" 2>>"$LOG"
  chmod 600 "$DATA/server-key.pem"
  cp "$STUB/truststore.jks" "$DATA/truststore.jks"
  kt -importcert -noprompt -alias iotca -file "$DATA/ca.pem" -keystore "$DATA/truststore.jks" -storepass $PASS
  echo "127.0.0.1 localhost $HOST $(hostname)" >"$DATA/hosts"
  sed -e "s|@DATA@|$DATA|g" -e "s|@PLAIN_PORT@|$PLAIN|g" -e "s|@TLS_PORT@|$TLS|g" -e "s|@TLS_HOST@|$HOST|g" -e "s|@USER@|$(id -un)|g" \
    "$HERE/mosquitto.conf" >"$DATA/mosquitto.conf"
elif [ ! -f "$DATA/mosquitto.conf" ]; then
  echo "no $DATA/mosquitto.conf: give all five arguments once" >&2
  exit 2
fi

MOSQUITTO=$(command -v mosquitto || echo /usr/sbin/mosquitto)
rm -f "$PIDFILE"
nohup "$MOSQUITTO" -c "$DATA/mosquitto.conf" >"$DATA/mosquitto.out" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$PIDFILE"

# Up when both listeners accept connections.
ports=$(sed -n 's/^listener \([0-9]*\) .*/\1/p' "$DATA/mosquitto.conf")
for _ in $(seq 1 100); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "mosquitto exited during start; last lines of $DATA/mosquitto.out and mosquitto.log:" >&2
    tail -n 20 "$DATA/mosquitto.out" "$DATA/mosquitto.log" >&2 || true
    rm -f "$PIDFILE"
    exit 1
  fi
  up=1
  for p in $ports; do
    (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null || up=0
  done
  if [ $up = 1 ]; then
    echo "mosquitto up on 127.0.0.1 ports $(echo $ports) (pid $PID, log $DATA/mosquitto.log)"
    exit 0
  fi
  sleep 0.1
done
echo "mosquitto did not start within 10 s; stopping it" >&2
kill "$PID" 2>/dev/null || true
rm -f "$PIDFILE"
exit 1
