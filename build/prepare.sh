#!/usr/bin/env bash
# Run by Maven at generate-sources: unzips the AndroidX AARs and jars onto the class paths, makes
# the resource apk and the libraries' R classes with aapt, and makes the store stand-in's key store.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
[ -f target/store.p12 ] || keytool -genkeypair -keystore target/store.p12 -storetype PKCS12 -storepass store-stub \
  -alias store -keyalg RSA -validity 3650 -dname CN=store.example -ext SAN=dns:store.example,dns:localhost
if [ ! -f target/lib/unzipped ]; then
  for lib in target/lib target/testlib; do
    classes=target/classes; [ $lib = target/testlib ] && classes=target/test-classes
    for aar in $lib/*.aar; do
      dir=target/aar/$(basename "$aar" .aar); rm -rf "$dir"; mkdir -p "$dir" $classes; unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $classes; done
      [ $lib = target/testlib ] && rm -rf "$dir"
    done
    for jar in $lib/*.jar; do unzip -q -o "$jar" -d $classes; done
    rm -rf $classes/module-info.class $classes/META-INF/versions
  done
  # Debian's aapt reads neither <id name=".."/>, the system colours of the -v31+ folders, nor android:lStar.
  rm -rf target/aar/*/res/*-v3?
  find target/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g; /<attr name="android:lStar" *\/>/d' {} +
  touch target/lib/unzipped
fi
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
rm -rf target/gen; mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework -S src/main/res \
  $(for res in target/aar/*/res; do echo "-S $res"; done) --extra-packages "$packages" -J target/gen -F target/resources.ap_
rm target/gen/one/boozon/store/R.java
javac -nowarn -d target/classes $(find target/gen -name R.java)
mkdir -p target/test-classes/com/android/tools
echo "android_resource_apk=$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
