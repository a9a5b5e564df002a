#!/bin/sh
# Unpacks the AARs that copy-dependencies put in target/aar: their classes go to target/classes,
# their resources join the app's in one aapt run that writes R.java and the resource apk.
set -e
T=target
mkdir -p $T/classes $T/r $T/aar-x
RES="-S src/main/res"
PKGS="com.obvizo.v2"
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        RES="$RES -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J $T/r -F $T/app.ap_ --extra-packages "$PKGS"
