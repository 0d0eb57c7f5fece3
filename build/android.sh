#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# 1. unpacks the classes of the AARs that maven-dependency-plugin copied into target/aars
#    (main ones into target/classes, test ones into target/test-classes);
# 2. links src/main/res and the AARs' res with Debian's aapt against framework-res.apk (given as
#    $1) into target/resources.ap_ and the R classes of this program's packages and of the AARs;
# 3. points Robolectric at that resource package (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes" "$target/aar"

res_dirs=()
packages=(alrerel.arrjj.localnotificationsplugin)
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    # An AAR's code reads its resources through an R class of its manifest's package.
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
# com.cymeza.vikings.R is written by hand, so the main R goes to the wrapper's package instead.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework_res" \
  -J "$target/generated-sources/r" --custom-package com.cymeza.unityactivitywrapper \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
