#!/usr/bin/env bash
# Build step (run by maven-antrun in target/): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the main and test class paths, and lets Debian's aapt generate R for the app
# and every library package, and the resource APK that Robolectric loads.
# Usage: aapt-res.sh <project dir> <framework-res.apk>
set -e
base=$1 framework=$2
unpack() { # $1 folder of copied AARs, $2 class folder
  for aar in "$1"/*/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d" "$2"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2"; fi
    done
  done
}
unpack aars classes
unpack aars-test test-classes
res=() pkgs=()
for d in aars/*/*/; do
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  [ -d "$d/res" ] || continue
  # aapt2-only tag, which aapt v1 does not know
  sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/r -F resources.ap_
