#!/usr/bin/env bash
# Does the Android Gradle plugin's part for Maven: unpacks the AARs that Maven copied to target/aar,
# puts their classes beside the app's, compiles the app's res/ with every AAR's res/ through Debian's
# aapt (R for the app and each library package, and the resource package), and writes the config
# through which Robolectric finds the manifest and the resources.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

res_dirs=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -qo "$aar" -d "$dir"
    # Runtime libraries go with the app's classes; test-only ones (androidx.test) with the tests.
    classes=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 knows API 29: it takes no -v31 folders and no <id name=".."/> in a values file.
        rm -rf "$dir"/res/values-v31
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# aapt's framework (API 29) has no "specialUse" service type: it gets the manifest without the types.
sed 's/android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aar/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.ixvalio.overlaydigitalclock
EOF
