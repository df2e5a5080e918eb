#!/usr/bin/env bash
# Maven leaves AAR classes off the class path and makes no R classes: this unpacks each AAR
# that target/aars.txt (dependency:list) names, puts its classes into target/classes, packages the app's and the libraries' resources with
# Debian's aapt, writes the library R sources for javac and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/gen" "$t/res"
mkdir -p "$t/classes" "$t/gen" "$t/res" "$t/aar" "$t/test-classes/com/android/tools"
for file in $(grep -o '/[^ ]*\.aar' "$t/aars.txt"); do
  aar="$t/aar/$(basename "$file" .aar)"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
done
res=()
packages=()
for aar in "$t"/aar/*/; do
  name=$(basename "$aar")
  # A stamp in target/classes marks an AAR whose classes are already there.
  if [ ! -f "$t/classes/.aar-$name" ]; then
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
    touch "$t/classes/.aar-$name"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$t/res/$name"
    # Debian's aapt (API 29) knows neither <id name=…/> nor android:lStar.
    { grep -rlE '<id name=|android:lStar' "$t/res/$name" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
      -e 's#android:lStar#android_lStar#g'
    res+=(-S "$t/res/$name")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.apk" -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is hand-written and keeps its ids.
rm "$t/gen/se/lanladex/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=se.lanladex.app
PROPS
