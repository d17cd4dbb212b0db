#!/usr/bin/env bash
# Unpacks the AAR dependencies (their jars onto the class paths, their res/ beside the app's)
# and runs aapt once: R.java for the app, the SDK and each library, and the resource apk.
set -euo pipefail
out="$1"; framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
res_args=(); packages="com.selrivio.sdk"
unpack() { # $1 aar, $2 where its jars go
  local dir="$out/aar/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir" "$2"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
}
for aar in "$out"/aars/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done
gen="$out/generated-sources/r"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" -I "$framework" \
  --extra-packages "$packages" -F "$out/resources.ap_"
