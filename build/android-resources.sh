#!/usr/bin/env bash
# Android's part of the build, run by Maven (antrun, generate-sources) with the resolved AARs:
# unpacks each AAR, gathers their classes for javac and the tests, compiles all resources with
# Debian's aapt into target/resources.ap_ with R for the app and every library package, and
# writes the config that tells Robolectric where the manifest and resources are.
# Usage: android-resources.sh <project dir> <AAR paths, ':'-joined>
set -euo pipefail
base=$1; aars=$2
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/generated-sources/r" "$target/robolectric/com/android/tools"

res_args=() packages=()
IFS=: read -ra list <<<"$aars"
for aar in "${list[@]}"; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -x 'jni/*' -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/aar-classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cloud.cysalia
PROPS
