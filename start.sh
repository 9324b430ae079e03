#!/usr/bin/env bash
# Starts the remote-services stand-in (stubs/) and then the program pointed at it, both on localhost.
# Build first: mvn -B -q install -DskipTests. State and logs go to ./run (or RUN_DIR).
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
RUN=${RUN_DIR:-$ROOT/run}
STUB_PORT=${STUB_PORT:-18080}
mkdir -p "$RUN/appdata"
cd "$RUN"
# CompressUtils runs "<working dir>/7z\7za.exe" (a Windows path): point it at 7-Zip (p7zip-full)
if command -v 7za >/dev/null && [ ! -e '7z\7za.exe' ]; then ln -s "$(command -v 7za)" '7z\7za.exe'; fi
STUB_PORT=$STUB_PORT STUB_ROOT="$RUN/stub-data" STUB_AUTH_TOKEN=${authToken:-dev-token} \
  java -jar "$ROOT/stubs/remote-services/target/remote-services-1.0.0-exec.jar" --server.port="$STUB_PORT" > stub.log 2>&1 &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null' EXIT
for _ in $(seq 60); do curl -s -o /dev/null "http://127.0.0.1:$STUB_PORT/isp/ip" && break; sleep 1; done
export userId=${userId:-1} authToken=${authToken:-dev-token} appdata="$RUN/appdata"
export DATA_DIR="$RUN/data" XMAX_API_ADDRESS="http://127.0.0.1:$STUB_PORT"
export ISP_IP_CHECK_URL="http://127.0.0.1:$STUB_PORT/isp/ip" ISP_LOOKUP_URL="http://127.0.0.1:$STUB_PORT/isp/json/"
java -jar "$ROOT/003_fenvitor/target/fenvitor-1.0.0.jar"
