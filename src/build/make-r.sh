#!/bin/bash
# Makes R (the app's and each AAR library's) and the binary resources Robolectric loads.
# $1 = target directory; the AAR files are in $1/aar-files. Each is unpacked under $1/aars
# and its classes.jar into $1/classes, which puts it on the compile and test class path.
set -e
T="$1"; B="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$T/classes"
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$f" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    # Debian's aapt reads <id name="x"/> only in its older form <item type="id" name="x"/>,
    # and its framework-res lacks android:lStar (API 31).
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$T/classes"
  fi
done
GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
RES=(); PKGS=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"
# The given R.java files are compiled from src/main/java.
rm -f "$GEN/ci/digitera/thyrka/caisse/R.java" "$GEN/androidx/compose/material3/R.java"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=ci.digitera.thyrka.caisse
PROPS
