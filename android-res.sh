#!/bin/bash
# Unpacks the AAR libraries onto the class path, builds the resource table with aapt (keeping the
# app's own R.java), and makes the stand-in backend's TLS key and trust store with keytool.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r && mkdir -p classes generated-sources/r aar-res test-classes/com/android/tools
S=()
for f in aar/*.aar; do
  unzip -p "$f" classes.jar > aar/classes.zip && unzip -qo aar/classes.zip -d classes
  n=aar-res/$(basename "$f" .aar); mkdir -p "$n"
  if unzip -qo "$f" 'res/*' -d "$n" 2>/dev/null; then S+=(-S "$n/res"); fi
done
# Debian's framework-res predates dataExtractionRules and the newer foreground service types, so
# aapt reads a copy without them; Robolectric reads the manifest itself.
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages androidx.core -M AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
rm -f generated-sources/r/com/teltetec/app/R.java
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/AndroidManifest.xml\nandroid_custom_package=com.teltetec.app\n' "$PWD" "$(cd ../src/main && pwd)" > test-classes/com/android/tools/test_config.properties
if [ ! -f stub-trust.p12 ]; then
  rm -f stub-server.p12 stub.crt
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:live-api.example,dns:teltetec-api.example,dns:calls-api.example,dns:invite-host.example \
    -keystore stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore stub-server.p12 -storepass changeit -file stub.crt
  keytool -importcert -noprompt -alias stub -file stub.crt -keystore stub-trust.p12 -storetype PKCS12 -storepass changeit
fi
