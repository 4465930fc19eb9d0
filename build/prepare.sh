#!/bin/bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R and the
# resource apk with Debian's aapt, fetches the Cordova framework (with its cordova.js) and camera
# plugin from npm and builds the stand-in native library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r

# 1. AARs: classes.jar (and libs/*.jar) into the class path, res/ kept for aapt
RES_ARGS=()
PACKAGES=com.midavel.push
for aar in $(tr ':' ' ' < $T/aars.txt); do
    # the path below the repository names the AAR; several share a file name (runtime-1.1.1.aar)
    name=$(echo "$aar" | sed "s|.*/repository/||; s|/|_|g")
    dir=$T/aar/$name
    out=$T/classes
    case "$aar" in */androidx/test/*) out=$T/test-classes ;; esac
    if [ ! -f "$dir/.done" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
        done
        touch "$dir/.done"
    fi
    [ $out = $T/test-classes ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

# 2. Cordova 8.1.0 framework, camera plugin 4.1.0 and whitelist plugin 1.3.4 (support-library era)
#    from npm; the whitelist plugin lets the portal's pages (http/https) use the native bridge;
#    the framework's cordova.js goes into the assets as scripts/cordova.js
CORDOVA=$T/generated-sources/cordova
if [ ! -f $CORDOVA/org/apache/cordova/whitelist/WhitelistPlugin.java ] || [ ! -f $T/assets/scripts/cordova.js ]; then
    rm -rf $T/npm $CORDOVA/org && mkdir -p $T/npm $CORDOVA/org/apache/cordova/camera $CORDOVA/org/apache/cordova/whitelist
    (cd $T/npm && npm pack -q cordova-android@8.1.0 cordova-plugin-camera@4.1.0 cordova-plugin-whitelist@1.3.4 >/dev/null 2>&1)
    for tgz in $T/npm/*.tgz; do mkdir -p "${tgz%.tgz}" && tar -xzf "$tgz" -C "${tgz%.tgz}"; done
    cp -r $T/npm/cordova-android-8.1.0/package/framework/src/* $CORDOVA/
    cp $T/npm/cordova-plugin-camera-4.1.0/package/src/android/*.java $CORDOVA/org/apache/cordova/camera/
    cp $T/npm/cordova-plugin-whitelist-1.3.4/package/src/android/*.java $CORDOVA/org/apache/cordova/whitelist/
    mkdir -p $T/assets/scripts
    cp $T/npm/cordova-android-8.1.0/package/bin/templates/project/assets/www/cordova.js $T/assets/scripts/
fi

# 3. R.java (final ids) for the app and each library package, the resource apk with the assets
ASSETS=(-A $T/assets)
[ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk "${ASSETS[@]}" \
    --extra-packages "$PACKAGES" \
    -J $T/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.midavel.android
PROPS

# 4. The stand-in libstorage (stubs/native/storage.c) for AccountStorage's native methods, found
#    through -Djava.library.path (surefire's argLine)
if [ ! -f $T/native/libstorage.so ] || [ stubs/native/storage.c -nt $T/native/libstorage.so ]; then
    JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    [ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$(dirname "$(ls /usr/lib/jvm/*/include/jni.h | head -1)")")
    mkdir -p $T/native
    gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/libstorage.so stubs/native/storage.c
fi
