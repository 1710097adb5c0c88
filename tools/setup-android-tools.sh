#!/usr/bin/env bash
# Installs what the build needs from Debian when missing: aapt2 (package aapt), zip, unzip, Maven
# and a JDK. Run as root (as .ci/run does).
set -euo pipefail
need=()
command -v aapt2 >/dev/null || need+=(aapt)
command -v zip >/dev/null || need+=(zip)
command -v unzip >/dev/null || need+=(unzip)
command -v javac >/dev/null || need+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null || need+=(maven)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
aapt2 version
