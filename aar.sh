#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that pom.xml copies into target/aar (classes onto
# the class paths), links the app's and the AARs' resources with Debian's aapt into R classes and
# target/resources.ap_, and tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/gen"; mkdir -p "$t/aar/x" "$t/gen"
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t"/aar/$kind/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qqo "$jar" -d "$out"
    done
    if [ -d "$x/res" ]; then
      # Debian's aapt 1 predates <id name=".."/> and android:lStar.
      find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$x/res")
      pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=africa.ekima.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
