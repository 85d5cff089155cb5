#!/usr/bin/env bash
# Starts the stand-in content server (stubs/server) on 127.0.0.1.
# Options: --port 8080  --media stubs/server/example/media  --data target/stand-in-server  --throttle KIB_PER_S
#          --web-cleanup stubs/server/example/web-cleanup.json
set -euo pipefail
cd "$(dirname "$0")/.."
. stubs/classpath.sh
exec java -cp "$CP" stubs.server.MainKt "$@"
