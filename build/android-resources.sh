#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): puts the Android libraries (AARs, apklib) on the class path,
# makes R with Debian's aapt from src/main/res and the libraries' res/, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/generated-sources/apklib"
res_args=(-S src/main/res)
packages=(com.mitenia.res com.qihoo360.accounts)

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

for lib in "$target"/libs/*.aar "$target"/libs/*.apklib; do
  [ -e "$lib" ] || continue
  dir=$target/android-libs/$(basename "$lib")
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/src" ] && cp -r "$dir/src/." "$target/generated-sources/apklib/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
  fi
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" ${assets[@]+"${assets[@]}"} \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.qihoo.mall
PROPS
