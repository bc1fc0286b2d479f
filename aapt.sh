#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes join target/classes, or
# target/test-classes for the test-only ones, as an APK would carry them) and makes R with aapt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=""
for AAR in $T/aars/*.aar; do
  D=${AAR%.aar}
  if [ ! -d "$D" ]; then
    mkdir -p "$D"
    (cd "$D" && jar xf "../$(basename "$AAR")")
    OUT=$T/classes
    case "$D" in *monitor*) OUT=$T/test-classes ;; esac
    [ -f "$D/classes.jar" ] && (cd "$OUT" && jar xf "../../$D/classes.jar")
  fi
  [ -d "$D/res" ] && RES="$RES -S $D/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable:android.support.v4
