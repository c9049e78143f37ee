#!/usr/bin/env bash
# Turns src/main/res and the unpacked AARs' res into R (generated-sources/r) and the resources apk
# that Robolectric reads, with Debian's aapt 1, and puts each AAR's classes on the class path.
# Usage: android-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
fixed=$target/aar-res
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$fixed"

for file in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

resdirs=()
packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  # classes: androidx.test's monitor serves the tests only
  dest=$target/classes
  case $name in monitor-*) dest=$target/test-classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    if [ ! -d "$fixed/$name" ]; then
      cp -r "$aar"res "$fixed/$name"
      python3 "$base/scripts/aapt1-res-fix.py" "$fixed/$name"
    fi
    resdirs+=(-S "$fixed/$name")
  fi
done

extra=$(IFS=:; echo "${packages[*]}"):com.brivania.networking:com.dorroto.materialslidedatepicker
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
