#!/usr/bin/env bash
# Run by Maven before compiling ($1: Capacitor's src/main). Puts each AAR's classes on the class path,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into one resource apk, writes
# the library R classes, and tells Robolectric where the linked app is.
set -eu
cap=$1 t=$PWD/target
rm -rf "$t/aar-x" "$t/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/r" "$t/classes" "$t/assets" "$t/test-classes/com/android/tools"
res=() pkgs=com.getcapacitor.android
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  # aapt1 knows no <id> tag and no API 31 attribute lStar.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$t/r" -A "$t/assets" -F "$t/resources.ap_"
# The app's R is the committed src/main/java/my/woom/partner/R.java.
rm "$t/r/my/woom/partner/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=my.woom.partner
P
