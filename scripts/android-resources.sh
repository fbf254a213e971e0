#!/usr/bin/env bash
# Run by Maven (generate-sources). Debian's aapt makes R for the app and for every AndroidX package,
# and the binary resources (target/resources.ap_) that Robolectric loads; the classes inside each
# unpacked AAR go on the class paths; Robolectric's test_config.properties is written here so that
# no machine path is committed.
set -euo pipefail
base=$1
target=$base/target
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=()
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar/$name
    rm -rf "$aar"
    unzip -q "$file" -d "$aar"
    # androidx.test's monitor and espresso-idling-resource come with Robolectric: tests only.
    classes=$target/classes
    [[ $name == monitor || $name == espresso-idling-resource ]] && classes=$target/test-classes
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
    [ -d "$aar/res" ] || continue
    # aapt 1 takes ids only as <item type="id" .../>.
    { grep -rl '<id name=' "$aar/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # src/main/java/androidx/cardview/R.java is the app's own.
    [ "$package" = androidx.cardview ] || packages+=("$package")
done
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zenmerel.toolbox
PROPERTIES
