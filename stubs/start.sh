#!/usr/bin/env bash
# Starts the POS server stand-in on https://localhost:$PORT (8443 by default), then runs MainActivity
# in Robolectric against it (stubs/launcher), which prints the screen's texts and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8443}
mvn -B -q test-compile
rm -f target/pos-server/trust.p12
java stubs/server/PosServer.java "$port" target/pos-server &
server=$!
trap 'kill $server' EXIT
until [ -f target/pos-server/trust.p12 ] && (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do
  kill -0 $server
  sleep 1
done
mvn -B -q surefire:test -Dtest=RobolectricLauncher -Dpos.server="https://localhost:$port"
