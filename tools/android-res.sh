#!/bin/bash
# Build step (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# BUILD/aar/{main,test}, puts their classes on the class paths, and has Debian's aapt write the
# resource table Robolectric reads and one R class per library package.
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # scope, classes dir
    for aar in $(find "$B/aar/$1" -name '*.aar' | sort); do
        d=${aar%.aar}.d
        if [ ! -d "$d" ]; then
            mkdir -p "$d"
            unzip -qq -o "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" || [ $? -eq 11 ]
            # Debian's aapt (v1) reads neither <id name=".."/> nor android:lStar (API 31).
            find "$d" -path '*/res/values*/*.xml' | xargs -r sed -i -E \
                -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g'
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$j" ] && unzip -qq -o "$j" -d "$2" || true
            done
        fi
        if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
        PKGS+=":$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    done
}

RES=(); PKGS=""
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/robolectric" "$B/generated-sources/aapt"
unpack main "$B/classes"
unpack test "$B/test-classes"

# The test manifest is the app's, plus the plain ComponentActivity that compose's test rule starts.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    src/main/AndroidManifest.xml > "$B/robolectric/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$B/robolectric/AndroidManifest.xml" -S src/main/res "${RES[@]}" \
    -I "$FRAMEWORK" -F "$B/robolectric/resources.ap_" -J "$B/generated-sources/aapt" --extra-packages "${PKGS#:}"
# The app keeps its own R.java.
rm -f "$B/generated-sources/aapt/com/ralmeria/social/R.java"

B_ABS=$(cd "$B" && pwd)
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B_ABS/robolectric/AndroidManifest.xml
android_resource_apk=$B_ABS/robolectric/resources.ap_
android_custom_package=com.ralmeria.social
EOP
