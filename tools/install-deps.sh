#!/usr/bin/env bash
# Debian packages the build needs besides Java and Maven: aapt (v1) + the framework-res.apk it links against.
set -euo pipefail
need=()
command -v aapt  >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v perl  >/dev/null 2>&1 || need+=(perl)
[ ${#need[@]} -eq 0 ] && exit 0
SUDO=; [ "$(id -u)" -ne 0 ] && SUDO=sudo
echo "install-deps: apt-get install ${need[*]}" >&2
$SUDO apt-get update -qq
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq "${need[@]}" >/dev/null
