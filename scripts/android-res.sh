#!/usr/bin/env bash
# Does what Gradle's Android plugin would for this Maven build: unpacks the AARs that
# maven-dependency-plugin copied to target/aars (their classes into target/classes, their res
# rewritten for aapt v1), then links the app's, Capacitor's and the AARs' resources with Debian's
# aapt into R classes and target/resources.ap_, which Robolectric loads through
# com/android/tools/test_config.properties.  Usage: android-res.sh <capacitor library dir>
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/lstar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/lstar/res/values $t/assets $t/generated-sources/r $t/classes/com/android/tools
res=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 rejects aapt2's <id name="x"/> shorthand.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
# framework-res.apk is API 29, which lacks android:lStar (used by AndroidX core): a tiny include
# APK of package "android" declares it at its real id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
cp -r "$cap/src/main/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar/lstar.apk \
  -S src/main/res -S "$cap/src/main/res" "${res[@]}" -A $t/assets -J $t/generated-sources/r \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  -F $t/resources.ap_ 2> >(grep -v 'entry count inconsistent' >&2)
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
