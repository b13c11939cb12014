#!/usr/bin/env bash
# Build step called by Maven (generate-sources): puts the classes of the unpacked AARs on the class path
# and makes R for the app and every AAR package, with the resources apk that Robolectric loads.
# Usage: aapt.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res=()
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  dest=$target/classes
  case "$(basename "$aar")" in monitor*|espresso*) dest=$target/test-classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$dest"
  done
  [ -d "$aar"res ] && res+=(-S "$aar"res)
  if [ -f "$aar"R.txt ] && [ -f "$aar"AndroidManifest.xml ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
