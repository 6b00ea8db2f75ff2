#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the classpath, res/ to aapt),
# runs Debian's aapt once over the app's and every library's resources, and points Robolectric at
# the result (test_config.properties). Called by pom.xml in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/aapt"; rm -rf "$T/aar/x" "$T/aar/res" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar/x" "$T/aar/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

res=(-S src/main/res)
pakete=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar/x/$name"
  unzip -q -o "$aar" -d "$x"
  # Test-only AARs go onto the test classpath, the others onto the main one.
  if [ -f "$T/aar/main/$name.aar" ]; then ziel="$T/classes"; else ziel="$T/test-classes"; fi
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    # META-INF/*.kotlin_module lets Kotlin find the libraries' top-level functions.
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$ziel"; fi
  done
  [ -f "$T/aar/main/$name.aar" ] || continue
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$T/aar/res/$name"
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31; framework-res is API 29).
    find "$T/aar/res/$name" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$T/aar/res/$name")
    pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
res+=(-S "$CAP/res")
pakete+=(com.getcapacitor.android)

cp -r src/main/assets/. "$T/assets/" 2>/dev/null || true
cp -r "$CAP/assets/." "$T/assets/"

# framework-res (API 29) lacks the foregroundServiceType "microphone" (API 30): aapt gets a copy without
# it; Robolectric reads the manifest itself.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m -J "$T/generated-sources/r" -M "$T/aapt/AndroidManifest.xml" "${res[@]}" \
  -A "$T/assets" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pakete[*]}")" \
  -I "$FRAMEWORK" -F "$T/app.ap_"
# The first commit's ch/talviro/app/R.java holds the app's ids (res/values/public.xml keeps them).
rm -f "$T/generated-sources/r/ch/talviro/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=ch.talviro.app
PROPS
