#!/usr/bin/env bash
# Unpacks the AAR dependencies into the class folders and compiles the app's resources with
# Debian's aapt, then writes the config that tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar

unpack() { # aar, class folder
    local name dir
    name=$(basename "$1" .aar); dir=$T/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' -d "$2"
    done
    # aapt 1 reads no <id name=".."/> shorthand
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    true
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

res=(-S src/main/res); pkgs=()
for a in $T/aars/main/*.aar; do
    dir=$T/aar/$(basename "$a" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ "$pkg" != androidx.fragment ] && pkgs+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    "${res[@]}" -A src/main/assets -0 tflite --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
# These two packages keep the R classes checked in under src/main/java.
rm -f $T/generated-sources/r/com/tormetra/fleet/R.java $T/generated-sources/r/androidx/fragment/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.tormetra.fleet
PROPS
