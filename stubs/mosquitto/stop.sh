#!/usr/bin/env bash
# Stand-in for the app's MQTT broker, which can't be had here: stops the mosquitto that start.sh
# started, using the pid in <datadir>/mosquitto.pid (and nothing else).
#
# Usage: stop.sh <datadir>
set -euo pipefail

if [ $# -lt 1 ]; then
  echo "usage: $0 <datadir>" >&2
  exit 2
fi
PIDFILE=$1/mosquitto.pid
if [ ! -f "$PIDFILE" ]; then
  echo "no $PIDFILE; nothing to stop"
  exit 0
fi
PID=$(cat "$PIDFILE")
# Only signal the pid if it still is a mosquitto (pids get reused).
if kill -0 "$PID" 2>/dev/null && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q mosquitto; then
  kill "$PID"
  for _ in $(seq 1 50); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.1
  done
  if kill -0 "$PID" 2>/dev/null; then
    kill -9 "$PID" 2>/dev/null || true
  fi
  echo "mosquitto (pid $PID) stopped"
else
  echo "pid $PID is not a running mosquitto; removing stale $PIDFILE"
fi
rm -f "$PIDFILE"
