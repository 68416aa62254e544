#!/usr/bin/env bash
# The README's start command: runs the app from its launcher (MainActivity, found through the
# manifest) under Robolectric, with UGSApplication from the manifest and the stand-in server
# (stubs/server) running on localhost, its stored server host pointed at that server. It follows
# the screens the launcher leads to and leaves a picture of the one it reaches in
# target/app-start.png. The servers are started and stopped as scripts/test.sh does (it runs the
# start class, src/test/java/.../ui/AppStartTest.java, through it).
# Extra arguments go to Maven; STUB_PORT, STUB_DATA and the MQTT_* variables move the servers.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -f target/app-start.png
scripts/test.sh -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false "$@"
echo "The app started on the screen pictured in $PWD/target/app-start.png"
