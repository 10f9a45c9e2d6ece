#!/bin/sh
# Android resources for the Maven build. Unpacks the AARs that Maven copied to target/aar
# (their classes onto the main class path, androidx.test's from target/test-aar onto the test
# one), then compiles src/main/res together with every AAR's res/ with Debian's aapt: it writes
# the R classes of the app, of com.dortatix.drawingsketch and com.dortatix.pentoolbar and of
# each library package, the resource package Robolectric loads, and the test_config.properties
# that points Robolectric at it.
set -e
cd "$(dirname "$0")"
target=$PWD/target
unpack() { # unpack <archive> <folder>
    mkdir -p "$2" && (cd "$2" && jar xf "$1")
}
res="-S src/main/res"
packages=com.dortatix.drawingsketch:com.dortatix.pentoolbar
for file in "$target"/aar/*.aar; do
    aar="$target/aars/$(basename "$file" .aar)"
    rm -rf "$aar" && unpack "$file" "$aar"
    unpack "$aar/classes.jar" "$target/classes"
    [ -d "$aar/res" ] && res="$res -S $aar/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done
for file in "$target"/test-aar/*.aar; do
    unpack "$file" "$target/test-aars/$(basename "$file" .aar)"
    unpack "$target/test-aars/$(basename "$file" .aar)/classes.jar" "$target/test-classes"
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dortatix.vectordrawing
PROPS
