#!/usr/bin/env bash
# Run by the Maven build (generate-sources) in target/: unpacks the AARs that copy-dependencies put in
# aars/ (main) and aars-test/ (test), puts each classes.jar into the class output, and runs Debian's aapt
# over the manifest, src/main/res, each AAR's res/ and src/main/assets. aapt writes R.java for
# com.ralrotor.app and every AAR package, and the resource APK that Robolectric loads.
# usage: android-resources.sh BASEDIR FRAMEWORK_RES_APK
set -e
base=$1; framework=$2
rm -rf aar aar-test generated-sources/r
mkdir -p aar aar-test classes test-classes generated-sources/r
unpack() {
  for f in "$1"/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "$2/$n"; unzip -qo "$f" -d "$2/$n"
    if [ -f "$2/$n/classes.jar" ]; then unzip -qo "$2/$n/classes.jar" -x "META-INF/*" -d "$3" 2>/dev/null || [ $? = 11 ]; fi  # 11: only META-INF
  done
}
unpack aars aar classes
[ -d aars-test ] && unpack aars-test aar-test test-classes
pkgs=$(for m in aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd:)
res=(); for d in aar/*/res; do res+=(-S "$d"); done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" -J generated-sources/r --extra-packages "$pkgs" -F resources.ap_
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ralrotor.app\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
