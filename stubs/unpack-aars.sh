#!/usr/bin/env bash
# Build helper: Maven puts no AAR on a class path, so the classes.jar of each AAR in $1 is
# unpacked into the class folder $2.
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
  [ -e "$aar" ] || continue
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$aar" classes.jar && [ -f classes.jar ] && cd "$2" && jar xf "$tmp/classes.jar") || true
  rm -rf "$tmp"
done
rm -rf "$2/META-INF/MANIFEST.MF"
