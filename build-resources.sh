#!/bin/bash
# Unpacks the support-library AARs onto the class path and makes R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res_dirs=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf ../"$name".aar)
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf ../../"$dir"/classes.jar)
    fi
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.v4
