#!/usr/bin/env bash
# Android resources with Debian's aapt2, run by the pom before compiling: puts each unpacked
# AAR's classes on target/aar-classes, compiles its res/ and src/main/res, links them against the
# framework with the pinned ids, and compiles R for the app and every library package beside them.
set -euo pipefail
t=target
mkdir -p $t/flat $t/r $t/aar-classes/com/android/tools
pkgs=com.sysator.androidp
links=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$n
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ ! -f $t/flat/$n.zip ]; then
    unzip -qo "$d/classes.jar" -d $t/aar-classes -x 'META-INF/*'
    [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o $t/flat/$n.zip || touch $t/flat/$n.zip
  fi
  [ -s $t/flat/$n.zip ] && links+=(-R $t/flat/$n.zip)
done
aapt2 compile --dir src/main/res -o $t/flat/app.res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R $t/flat/app.res.zip --extra-packages $pkgs \
  --stable-ids tools/stable-ids.txt --java $t/r -o $t/resources.apk
javac -nowarn -d $t/aar-classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.sysator.aicapture\n' \
  "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/aar-classes/com/android/tools/test_config.properties
