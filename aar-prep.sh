#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources; cwd = project root). $1: the android-all jar (API 35).
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go to
# target/classes (test AARs: target/test-classes); then one aapt link of src/main/res with every AAR's res
# gives R.java for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # Debian's, API 29
GEN=target/generated-sources/aapt STUB=target/android-stub X=target/aar/x
rm -rf "$GEN" "$STUB" "$X" target/resources.ap_
mkdir -p "$GEN" "$STUB/res/values" target/classes target/test-classes

# Attributes newer than API 29 that AndroidX resources name (lStar, windowSplashScreen*, ...): a link-only
# "android" package declares them at their real ids, read from android-all's android.R$attr.
aapt dump resources "$FW" | sed -n 's/.*spec resource 0x01[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$STUB/old.txt"
{
  echo '<resources>'
  javap -constants -cp "$1" 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
    sort | join -v1 - "$STUB/old.txt" |
    while read -r name id; do printf '<attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"; done
  echo '</resources>'
} > "$STUB/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android.apk"

res=() pkgs=(io.adrop.ads)
for kind in main test; do
  out=target/classes; [ $kind = test ] && out=target/test-classes
  for aar in target/aar/$kind/*.aar; do
    d=$X/$kind/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand
      sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -I "$STUB/android.apk" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$GEN" -F target/resources.ap_ > target/aapt.log 2>&1 || { cat target/aapt.log >&2; exit 1; }
