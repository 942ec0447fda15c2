#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR dependencies, puts their classes on the class
# path and links every resource with Debian's aapt into the resource APK that Robolectric reads.
# Usage: build/resources.sh <target dir> <capacitor src/main dir>
set -euo pipefail
target=$1 capacitor=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
res_args=() packages=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar); name=${name%%-[0-9]*}
  dir="$target/aar/$name"
  unzip -qo "$file" -d "$dir"
  # Robolectric's own AARs (test scope) go to the test class path only, without resources.
  classes="$target/classes"; case $name in monitor|espresso-idling-resource) classes="$target/test-classes";; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ "$classes" = "$target/test-classes" ] && continue
  if [ -d "$dir/res" ]; then
    # Debian's aapt 10 reads the AAR resources after these edits of the unpacked copies.
    rm -rf "$dir/res/values-v31"
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
packages+=(com.getcapacitor.android)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$capacitor/res" "${res_args[@]}" \
  -A src/main/assets -A "$capacitor/assets" \
  --extra-packages "$extra" -I "$framework" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The app's own R.java (src/main/java) stays; public.xml pins its ids.
rm -f "$target/generated-sources/aapt/com/belvonor/game/R.java"
