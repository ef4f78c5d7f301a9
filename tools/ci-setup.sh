#!/usr/bin/env bash
# Installs what the Maven build needs besides the JDK and Maven (CI / fresh machine). Idempotent; needs root.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q aapt android-framework-res unzip
fi
