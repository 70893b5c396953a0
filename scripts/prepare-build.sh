#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class path,
# makes R (and the resource package Robolectric reads) with aapt, and the Slice classes.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r target/generated-sources/slice

for aar in target/aars/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || true
    if [ -f "$tmp/classes.jar" ]; then
        (cd target/classes && unzip -q -o "$tmp/classes.jar" -x 'META-INF/*')
    fi
    rm -rf "$tmp"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ --extra-packages android.support.v4

slice2java --compat -I/usr/share/ice/slice --output-dir target/generated-sources/slice src/main/slice/*.ice
