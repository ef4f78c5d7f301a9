#!/usr/bin/env bash
# Starts the platform stand-in server on the sample content (port 8077, the app's default API setting),
# then the app's launcher activity under Robolectric (Launch.kt); stops the server at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/server/PlatformServer.java "${1:-stubs/content}" 8077 &
server=$!
trap 'kill $server' EXIT
mvn -q test-compile exec:exec@run-app
