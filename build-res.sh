#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R (app, lib and library packages) with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
SEEN=""
PKGS="dk.jaldedex.lib"
for A in $T/aar/*.aar; do
    N=$(basename "$A" .aar)
    D=$T/aar-x/$N
    mkdir -p "$D"
    unzip -qo "$A" -d "$D"
    [ -f "$D/classes.jar" ] && unzip -qo "$D/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    for J in "$D"/libs/*.jar; do
        [ -f "$J" ] && unzip -qo "$J" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$D/res" ] && [ -n "$(ls -A "$D/res")" ]; then
        SUM=$(cd "$D/res" && find . -type f | sort | xargs md5sum | md5sum | cut -d' ' -f1)
        case " $SEEN " in
            *" $SUM "*) ;;
            *) SEEN="$SEEN $SUM"; RES="$RES -S $D/res" ;;
        esac
    fi
    if [ -s "$D/R.txt" ]; then
        P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$D/AndroidManifest.xml" | head -1)
        case ":$PKGS:" in
            *":$P:"*) ;;
            *) PKGS="$PKGS:$P" ;;
        esac
    fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS \
    -J $T/generated-sources/r -F $T/resources.ap_ $ASSETS
ROOT=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$ROOT/src/main/AndroidManifest.xml" "$ROOT/$T/resources.ap_" \
    > $T/test-classes/com/android/tools/test_config.properties
