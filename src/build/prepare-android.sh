#!/bin/sh
# Glue between Maven and the Android tools, run by exec-maven-plugin in generate-sources:
#  1. explodes each AAR that maven-dependency-plugin copied to target/aar/<scope>/ and unpacks its
#     classes into target/classes (compile scope) or target/test-classes (test scope);
#  2. runs aapt over the app's and the libraries' res folders: R.java for the app and the library
#     packages in target/generated-sources/r, and the resource apk target/resources.ap_;
#  3. tells Robolectric where the manifest and the resource apk are
#     (com/android/tools/test_config.properties on the test class path).
# Usage: prepare-android.sh <project.basedir> <project.build.directory> <jar tool> <framework-res.apk>
set -eu
base=$1; target=$2; jar=$3; framework_res=$4

explode() { # $1 = scope folder under target/aar, $2 = where the classes go
  for aar in "$target/aar/$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/aar-exploded/$1/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    (cd "$dir" && "$jar" xf "$aar")
    for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$classes" ]; then (cd "$2" && "$jar" xf "$classes"); fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode compile "$target/classes"
explode test "$target/test-classes"

# The app's res comes first and wins; then every library res folder that has files.
set --
packages=""
for dir in "$target"/aar-exploded/compile/*; do
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then set -- "$@" -S "$dir/res"; fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
packages=$(echo $packages | tr ' ' '\n' | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "$@" \
  --extra-packages "$packages" -I "$framework_res" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds
PROPS
