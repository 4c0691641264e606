#!/bin/sh
# Unpacks the aar libraries and makes every R class from the one resource set (run by Maven).
set -e
cd "$(dirname "$0")/target"
mkdir -p aar classes generated-sources/r assets
res=""
packages="com.gamainmodule:org.linphone:com.gdthaigirlsdating"
for f in aar-files/*.aar; do
  name=$(basename "$f" .aar)
  rm -rf "aar/$name" && unzip -qo "$f" -d "aar/$name"
  [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d classes
  [ -d "aar/$name/res" ] && res="$res -S aar/$name/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)"
done
rm -rf test-aar/monitor && unzip -qo test-aar/monitor.aar -d test-aar/monitor
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ \
  --extra-packages "$packages"
