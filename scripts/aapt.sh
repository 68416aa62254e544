#!/usr/bin/env bash
# Builds the Android side that Maven can't: the R classes and the resource table (aapt),
# the AAR classes on the class paths, and the config Robolectric reads.
# Usage: scripts/aapt.sh <target dir>   (run by Maven in generate-sources, after the AARs are copied)
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name/
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  # The test-only AARs (Robolectric's) go to the test run's class path alone, with no resources.
  case $name in monitor|espresso-idling-resource) out=$target/test-libs ;; *) out=$target/classes ;; esac
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && { (cd "$out" && unzip -qo "$jar" -x 'META-INF/*') || [ $? -eq 11 ]; }
  done
  # Places' res can't be read by Debian's aapt (font tags); its classes still compile.
  if [ -d "$dir"res ] && [ "$name" != places ] && [ "$out" = "$target/classes" ]; then
    res_args+=(-S "${dir}res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  "${app_res[@]}" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra" 2>&1 | { grep -v 'nothing matches overlay file' || true; }

{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$target/resources.ap_"
  echo "android_custom_package=com.sprint.watchmego"
  if [ -d "$base/src/main/assets" ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
