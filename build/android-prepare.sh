#!/usr/bin/env bash
# Puts the AARs on the class path, merges the manifests and runs aapt for R and the resource table.
# Run by Maven (antrun, generate-sources) after the AARs are copied to target/aar/{main,test}.
# $1: class path of the manifest merger.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
MIN_SDK=24 TARGET_SDK=33
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r $T/merged-manifest
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/merged-manifest $T/assets

libs=() res=() pkgs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
    x=$T/aar/x/$name
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -f "$x/AndroidManifest.xml" ] && libs+=("$x/AndroidManifest.xml")
    if [ -d "$x/res" ]; then
      # aapt v1 lacks the <id name=".."/> shorthand and API 31's lStar.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

MERGED=$PWD/$T/merged-manifest/AndroidManifest.xml
java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs "$(IFS=:; echo "${libs[*]}")" --property MIN_SDK_VERSION=$MIN_SDK \
  --property TARGET_SDK_VERSION=$TARGET_SDK --out "$MERGED" >/dev/null

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.evtalin.gaming$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$MERGED" -S src/main/res "${res[@]}" -I $FRAMEWORK \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$MERGED
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evtalin.gaming
EOF
