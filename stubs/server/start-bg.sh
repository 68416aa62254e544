#!/usr/bin/env bash
# Stand-in for the app's backend, which can't be had here: starts the stub server (run.sh) in the
# background, writes its pid to <datadir>/server.pid and its output to <datadir>/server.log, and
# waits until it is listening (up to 120 s). Stop it with stop.sh <datadir>.
#
# Usage: start-bg.sh <port> <datadir> [--mqtt-endpoint host:port]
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
PIDFILE=$DATA/server.pid
LOGFILE=$DATA/server.log

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "stub server already running (pid $(cat "$PIDFILE")); stop it first with stop.sh $DATA" >&2
  exit 1
fi

nohup "$HERE/run.sh" "$PORT" "$DATA" "$@" >"$LOGFILE" 2>&1 </dev/null &
PID=$!
echo "$PID" >"$PIDFILE"

for _ in $(seq 1 240); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "stub server exited during start; last lines of $LOGFILE:" >&2
    tail -n 20 "$LOGFILE" >&2 || true
    rm -f "$PIDFILE"
    exit 1
  fi
  if grep -q "stub server listening" "$LOGFILE" 2>/dev/null; then
    echo "stub server up on https://127.0.0.1:$PORT (pid $PID, log $LOGFILE)"
    exit 0
  fi
  sleep 0.5
done
echo "stub server did not start within 120 s; stopping it" >&2
kill "$PID" 2>/dev/null || true
rm -f "$PIDFILE"
exit 1
