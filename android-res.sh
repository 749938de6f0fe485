#!/bin/sh
# Android side of the Maven build, run from target/ in generate-sources.
#   $1 project folder, $2 framework-res.apk (aapt's -I).
# Unpacks the classes of every AAR (main ones to classes/, test ones to test-classes/), builds with
# Debian's aapt (v1) the R classes of the app and of each AAR package plus target/resources.ap_, and
# tells Robolectric where they are (com/android/tools/test_config.properties).
set -e
B="$1"; FW="$2"; T="$(pwd)"
MAN="$B/src/main/AndroidManifest.xml"
pkg() { sed -n 's/.*[^:]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
explode() { # $1 = dir with *.aar, $2 = classes dir
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="aar-x/$(basename "$a" .aar)"; rm -rf "$d"; mkdir -p "$d"
    unzip -qqo "$a" -d "$d" 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 'assets/*' 'libs/*.jar' 2>/dev/null || [ $? -eq 11 ]
    # aapt v1 lacks aapt2's <id name=".."/> shorthand
    # framework-res.apk (API 29) lacks android:lStar (API 31): drop it from styleables (re-added in R below)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
    done
  done
}
explode aar classes
explode aar-test test-classes

APP=$(pkg "$MAN")
S=""; P=""
for d in aar-x/*; do
  case " $(ls aar-test 2>/dev/null | sed 's/\.aar$//' | tr '\n' ' ') " in *" ${d#aar-x/} "*) continue;; esac
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(pkg "$d/AndroidManifest.xml")
  case ":$P:" in *":$p:"*) ;; *) [ -n "$p" ] && [ "$p" != "$APP" ] && P="$P${P:+:}$p";; esac
done
rm -rf generated-sources/r; mkdir -p generated-sources/r
A=""; [ -d "$B/src/main/assets" ] && A="-A $B/src/main/assets"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MAN" -S "$B/src/main/res" $S $A -I "$FW" \
  --extra-packages "$P" -J generated-sources/r -F resources.ap_
set +x
# alias the dropped styleable index to the app-namespace lStar (same meaning) so androidx.core code links
find generated-sources/r -name R.java -exec sed -i \
  's#^\([ ]*public static \(final \)\?int ColorStateListItem_\)lStar\( *= *[0-9]*;\)#&\n\1android_lStar\3#' {} +
# an R.java committed in src/main/java (fixed ids, pinned by res/values/public.xml) wins over the generated one
(cd generated-sources/r && find . -name R.java) | while read -r f; do
  if [ -f "$B/src/main/java/$f" ]; then rm -f "generated-sources/r/$f"; echo "using committed $f"; fi
done
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$MAN
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOP
