#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R
# and the resource table with aapt, tells Robolectric where they are, and makes the stub server's
# certificate. Arguments: framework-res.apk, the folder for the stub server's key stores.
set -euo pipefail
framework_res=$1
store=$2
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"

res_args=()
packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes="$t/classes"
    if [[ $aar == */test/* ]]; then
        [ -f "$t/aars/main/$name.aar" ] && continue
        classes="$t/test-classes"
    fi
    dir="$t/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$classes" = "$t/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=keller.com.takemeout
PROPS

if [ ! -f "$store/trust.p12" ]; then
    mkdir -p "$store"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$store/server.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$store/server.p12" -storepass changeit \
        -file "$store/server.cer"
    keytool -importcert -noprompt -alias stub -file "$store/server.cer" -storetype PKCS12 \
        -keystore "$store/trust.p12" -storepass changeit
fi
