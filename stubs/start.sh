#!/usr/bin/env bash
# The start: runs the real MainActivity under Robolectric (the TV stand-in, stubs/host/TvHost.kt)
# against the content server at http://127.0.0.1:PORT/ (default 8080), in real time, until standard
# input closes. Standard input: MENU, BACK, DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER,
# "shot NAME" (PNG into $TV_SHOTS, default target/tv-shots), "net off", "net on", "boot".
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8080}
. stubs/classpath.sh
# Robolectric's native graphics (real pixels in the PNGs) has no linux/aarch64 library in 1.0.19
case "$(uname -s)-$(uname -m)" in Linux-x86_64|Darwin-*) GRAPHICS=NATIVE ;; *) GRAPHICS=LEGACY ;; esac
# the device stand-in (stubs/device/su) answers the app's reboot command
export PATH="$PWD/stubs/device:$PATH"
exec java -Xmx3g -Djava.awt.headless=true \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=$GRAPHICS \
  -Dmelmevio.server.url=http://127.0.0.1:$PORT/ -Dtv.shots="${TV_SHOTS:-target/tv-shots}" \
  -cp "$CP" org.junit.runner.JUnitCore stubs.host.TvHost
