#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that Maven copied,
# puts their classes on the class path, and runs Debian's aapt over src/main/res with
# the AARs' res/ to make R.java and the resource apk that Robolectric loads.
# Environment: B (build dir), CLASSES, TEST_CLASSES, BASE, FRAMEWORK, R_PACKAGES.
set -e
mkdir -p "$B/aars" "$CLASSES" "$TEST_CLASSES/com/android/tools" "$B/generated-sources/r" "$BASE/src/main/assets"
res=""
for f in "$B"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$B/aars/$n
  if [ ! "$d" -nt "$f" ]; then rm -rf "$d"; unzip -qo "$f" -d "$d"; touch "$d"; fi
  case $n in monitor|espresso-idling-resource) out=$TEST_CLASSES;; *) out=$CLASSES;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qon "$j" -d "$out" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $res -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" --extra-packages "$R_PACKAGES" -F "$B/resources.ap_"
# the R classes that the first commit holds stay as written
rm -rf "$B/generated-sources/r/com/assaabloy/styling" "$B/generated-sources/r/com/assaabloy/stg/cliq"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.assaabloy.stg.cliqconnect\n' \
  "$B/resources.ap_" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" \
  > "$TEST_CLASSES/com/android/tools/test_config.properties"
