#!/usr/bin/env bash
# R and resources.ap_ for the app and for each library package (library classes read their own R at run time).
# aapt v1 has no navigation resource type: the graphs of res/navigation are packed as xml resources (references to
# @navigation/ read @xml/), and R gets a navigation class holding their ids.
# Usage: aapt.sh <manifest> <app res dir> <dir of unpacked AARs> <R output dir> <.ap_ output>
set -euo pipefail
manifest=$1 res=$2 aars=$3 gen=$4 apk=$5
stage=$(dirname "$apk")/res-staged
rm -rf "$stage" && cp -r "$res" "$stage"
if [ -d "$stage/navigation" ]; then
  mkdir -p "$stage/xml" && mv "$stage"/navigation/*.xml "$stage/xml/" && rmdir "$stage/navigation"
  { grep -rlZ '@navigation/' "$stage" || true; } | xargs -0 -r sed -i 's|@navigation/|@xml/|g'
fi
args=() pkgs=com.renrorel.appconfig:com.renrorel.utils
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
if [ -d "$(dirname "$res")/assets" ]; then args+=(-A "$(dirname "$res")/assets"); fi
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -S "$stage" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$pkgs"
if [ -d "$res/navigation" ]; then
  python3 - "$gen/com/renrorel/german/R.java" "$res/navigation" <<'PY'
import os, re, sys
path, navdir = sys.argv[1], sys.argv[2]
src = open(path).read()
xml = re.search(r'public static final class xml \{(.*?)\n    \}', src, re.S).group(1)
names = {f[:-4] for f in os.listdir(navdir) if f.endswith('.xml')}
fields = [l for l in xml.split('\n') if re.search(r'int (\w+)=', l) and re.search(r'int (\w+)=', l).group(1) in names]
nav = '    public static final class navigation {\n' + '\n'.join(fields) + '\n    }\n'
src = src.replace('public final class R {\n', 'public final class R {\n' + nav, 1)
open(path, 'w').write(src)
PY
fi
