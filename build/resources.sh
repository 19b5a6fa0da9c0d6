#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources):
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aar-files: its classes (classes.jar,
#     libs/*.jar) onto the main class path (target/classes), or the test class path for androidx.test,
#     and its resources to target/aar/<name>;
#  2. makes R for the app, for every other R package the code names and for each AAR's package, and
#     the resource package target/resources.ap_ that Robolectric loads, with Debian's aapt;
#  3. writes the test config Robolectric reads (merged manifest, resource package, R package);
#  4. builds the native GIF library stand-in (stubs/native) into target/native.
set -euo pipefail
target=$1
framework=$2
javahome=$3
base=$(cd "$(dirname "$0")/.." && pwd)
app_package=com.duapps.gif.emoji.gifmaker
# R packages the code names besides the app's own.
extra=com.duapps.ad:com.duapps.giffeed:com.duapps.library.ui.res:com.duapps.base.ui.res:com.baidu.crabsdk:com.briromex.base

mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"
resource_dirs=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    classes="$target/classes"
    case "$name" in androidx.test*) classes="$target/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    case "$name" in androidx.test*) continue ;; esac
    if [ -d "$dir/res" ]; then
        resource_dirs+=(-S "$dir/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    extra="$extra:$package"
done

aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${resource_dirs[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS

if [ -d "$base/stubs/native" ]; then
    mkdir -p "$target/native"
    gcc -std=c99 -O2 -Wall -shared -fPIC -I"$javahome/include" -I"$javahome/include/linux" \
        -o "$target/native/libsimplendkgif.so" "$base"/stubs/native/*.c
fi
