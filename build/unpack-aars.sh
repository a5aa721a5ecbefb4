#!/usr/bin/env bash
# Unpacks each AAR into <out>/<name>/ (res/ and manifest for aapt) and its classes.jar and libs/*.jar into <classes>.
# Usage: unpack-aars.sh <dir of .aar files> <out> <classes>
set -euo pipefail
src=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
for f in "$src"/*.aar; do
  d="$out/$(basename "$f" .aar)"
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
  done
done
rm -rf "$classes/META-INF/MANIFEST.MF"
python3 "$(dirname "$0")/fix-aar-res.py" "$out"
