#!/bin/bash
# Called by maven-antrun-plugin in generate-sources:  bash tools/android-prep.sh <project.build.directory>
# Input : target/aar-files/{main,test}/*.aar   (maven-dependency-plugin copy-dependencies)
# Output: target/classes       <- classes.jar + libs/*.jar of every main AAR (so kotlinc/javac/surefire see them)
#         target/test-classes  <- same for test-only AARs
#         target/generated-sources/aapt/**/R.java  (app + every library package)
#         target/app-resources.apk (app manifest), target/AndroidManifest.xml + target/test-resources.apk
#         (merged for tests) + target/test-classes/com/android/tools/test_config.properties (Robolectric)
set -euo pipefail
T=$(cd "$1" && pwd); B=$(cd "$T/.." && pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# Library res is compiled for aapt2 + a recent android.jar; Debian's aapt (v1) + API 29 framework-res
# need these rewrites:
fix_res() {
  # aapt2-only shorthand <id name="x"/>  ->  <item name="x" type="id"/>
  find "$1" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  # android:lStar is API 31; framework-res here is API 29 -> drop it from declare-styleables (androidx.core)
  find "$1" -name '*.xml' -path '*/values*' -exec sed -i -E '/<attr name="android:lStar"\s*\/?>/d' {} +
}

# 1. explode AARs (once per AAR file) and merge their jars into the output dirs
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mkdir -p "$dest/.aar-stamps"
  for aar in "$T"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); x=$T/aar/$name; stamp=$dest/.aar-stamps/$name
    [ -f "$stamp" ] && [ "$stamp" -nt "$aar" ] && continue
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x" -x 'jni/*' 'assets/*' 'lint.jar' 'public.txt' 'proguard.txt' 'annotations.zip' 'baseline-prof.txt' 'art-profile/*' 'navigation.json' 2>/dev/null || true
    [ -d "$x/res" ] && fix_res "$x/res"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    touch "$stamp"
  done
done

# 2. resources: one aapt run over app res + every AAR res (main and test, so ids are identical for
#    main and test code). aapt writes R.java for the app package + the merged R.txt; gen-lib-r.py then
#    writes R.java for every library package (only its own symbols, with the merged ids)
GEN=$T/generated-sources/aapt
RES_ARGS=(-S "$B/src/main/res")
for x in "$T"/aar/*/; do
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && RES_ARGS+=(-S "$x/res")
done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" \
  -J "$GEN" --output-text-symbols "$T" -F "$T/app-resources.apk"
# the app's own R.java is a source file (ids pinned by res/values/public.xml): keep only library R classes
rm -f "$GEN/com/telvivik/trigger/R.java"
python3 "$B/tools/gen-lib-r.py" "$T/R.txt" "$GEN" "$T"/aar/*/

# 3. the test build's merged manifest: the app's own plus the activity ui-test-manifest contributes
#    (createComposeRule launches it); then tell Robolectric where it and the binary resources are
sed 's#^    </application>#        <activity\n            android:name="androidx.activity.ComponentActivity"\n            android:exported="true" />\n&#' \
  "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
# Robolectric takes the package's activities from the APK's manifest: the same resources, merged manifest
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" -F "$T/test-resources.apk"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/test-resources.apk
android_custom_package=com.telvivik.trigger
PROPS
