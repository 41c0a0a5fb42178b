#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as Android's build would: each AAR that Maven copied
# to target/aar gives its classes to target/classes and its res to the link beside the app's and
# Capacitor's. Out come target/resources.ap_ (ids pinned by res/values/public.xml to those of the
# committed R.java), the libraries' R classes, and the test_config.properties that Robolectric reads.
set -euo pipefail
capacitor=$1
out=target
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res -S "$capacitor/src/main/res")
packages=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # Debian's framework-res is API 29: attributes of API 30 and up (android:lStar, the v31
    # splash screen ones) cannot link.
    rm -rf "$dir"/res/*-v3[0-9]
    # aapt reads ids declared as <item type="id">.
    grep -rl 'android:lStar\|<id ' "$dir/res" | xargs -r sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' || true
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The app's own R stays the committed one; R is generated for Capacitor and each library.
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=ru.belrelio.client
PROPS
