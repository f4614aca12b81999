#!/usr/bin/env bash
# What the Android Gradle plugin would do, for a Maven build: unpacks the AAR dependencies onto the
# class paths, makes R for the app and every library with Debian's aapt, and writes Robolectric's
# test_config.properties. Called by maven-antrun-plugin in generate-sources: android-prepare.sh TARGET FRAMEWORK_RES
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
rm -rf "$target/generated-sources/r"
mkdir -p "$aar/main" "$aar/test" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/res-fixed"

# 1. Unpack each AAR once; its classes.jar and libs/*.jar go into classes (test-only AARs into test-classes).
unpack() { # scope aar-file classes-dir
  local name; name=$(basename "$2" .aar); local dir=$aar/$1/$name
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$2" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$3" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  touch "$dir/.done"
}
for f in "$target"/aars/main/*.aar; do unpack main "$f" "$target/classes"; done
for f in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$f")" ] || unpack test "$f" "$target/test-classes"
done

# 2. The libraries' res, with what aapt 10 can't read mended on a copy; then one aapt run for every R.
resargs=(); packages=()
for dir in "$aar"/main/* "$aar"/test/*; do
  [ -d "$dir" ] || continue
  # An R class for each library whose code reads one (a non-empty R.txt).
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  [ -d "$dir/res" ] || continue
  fixed=$target/res-fixed/$(basename "$dir")
  if [ ! -f "$fixed.done" ]; then
    rm -rf "$fixed"; cp -r "$dir/res" "$fixed"
    find "$fixed" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
    touch "$fixed.done"
  fi
  resargs+=(-S "$fixed")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.bravilia.aa.nativeapp' | sort -u | paste -sd:)
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resargs[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# 3. Robolectric's view of the app (binary resource mode).
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.bravilia.aa.nativeapp
PROPS
