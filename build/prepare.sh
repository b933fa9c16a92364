#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that Maven leaves off the
# class path, compiles the resources with Debian's aapt, hands the resource APK and the manifest to
# Robolectric and makes the stand-in server's HTTPS keystore.
set -euo pipefail
T=$1
KEYSTORE=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar/x" "$GEN"
mkdir -p "$T/aar/x" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=()
packages=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  # Test-only AARs (Robolectric's) go beside the tests, the app's beside its classes.
  dest=$T/test-classes
  if [ -f "$T/aar/main/$name.aar" ]; then
    dest=$T/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt 1 does not read <id name="x"/> in values files.
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
  done
done

# The newer framework's attributes that Debian's framework-res lacks (stubs/android-attrs).
aapt package -f -x -M stubs/android-attrs/AndroidManifest.xml -S stubs/android-attrs/res \
  -I "$FRAMEWORK" -F "$T/android-attrs.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -I "$T/android-attrs.apk" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/app.apk"
# The app keeps its own R.java.
rm -f "$GEN/ru/elvavo/mobile/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS

if [ ! -f "$KEYSTORE" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$KEYSTORE" \
    -storepass changeit -keypass changeit -noprompt
fi
