#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# runs Debian's aapt over the app's resources and theirs: R classes and target/resources.ap_,
# which Robolectric reads through com/android/tools/test_config.properties.
# Usage: android-res.sh <basedir> <build directory> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # <aar dir> <classes dir> <unpack dir>
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$3/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
      done
    fi
  done
  rm -f "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
}
unpack "$target/aar/main" "$target/classes" "$target/aar-unpacked/main"
unpack "$target/aar/test" "$target/test-classes" "$target/aar-unpacked/test"

manifest="$base/src/main/AndroidManifest.xml"
res_args=(-S "$base/src/main/res")
packages=(com.bratebex.listen)
for dir in "$target"/aar-unpacked/main/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/resources.ap_
android_custom_package=fi.cyrolio.rpf
PROPS
