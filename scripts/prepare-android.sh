#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR libraries that Maven copied
# to target/aar-files (main) and target/test-aar-files (tests), puts their classes on the class
# paths, makes the R classes of the app and of every AAR with resources with Debian's aapt, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
manifest="$root/src/main/AndroidManifest.xml"
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

unpack() { # $1 folder of AARs, $2 class output folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            # exit code 11: none of the excluded names was in this jar
            unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
                'META-INF/*.DSA' >/dev/null || [ $? -eq 11 ]
        done
    done
}
unpack target/aar-files target/classes
unpack target/test-aar-files target/test-classes

res_args=()
packages=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for aar in target/aar-files/*.aar; do
    dir="target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] || continue
    # Debian's aapt (API 29 framework) rejects two forms that newer AARs use
    patched="target/aar-res/$(basename "$aar" .aar)"
    rm -rf "$patched" && mkdir -p "$(dirname "$patched")" && cp -r "$dir/res" "$patched"
    find "$patched" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res_args+=(-S "$patched")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r target/res
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/res/resources.ap_ \
    ${extra:+--extra-packages "$extra"} "${res_args[@]}"

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$root/target/res/resources.ap_
android_custom_package=$app_package
PROPS
