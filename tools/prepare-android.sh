#!/usr/bin/env bash
# Maven's generate-sources step: puts the support library AARs on the class paths and makes R with aapt.
# Usage: tools/prepare-android.sh <framework-res.apk>
set -euo pipefail
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/assets
unpack() {
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar-x/$(basename "$f" .aar)
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x "META-INF/*"; fi
    done
  done
}
unpack $T/aar $T/classes
unpack $T/test-aar $T/test-classes
RES=() PKGS=br.com.lancamentos
for d in $T/aar-x/*; do
  if [ -d "$d/res/values" ]; then
    RES+=(-S "$d/res")
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -I "$1" -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A $T/assets --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
