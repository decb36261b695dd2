#!/usr/bin/env bash
# Build step (generate-sources): Maven has no AAR support, so this unpacks each AAR's classes.jar and
# libs/*.jar into target/classes (test-only AARs into target/test-classes), runs Debian's aapt over
# the app's and the AARs' resources to write every R.java and target/resources.ap_ (which
# Robolectric reads), and compiles the R classes before Kotlin.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
X=$T/aar-x
# Nothing to redo while the last output is newer than every input.
if [ -f "$T/resources.ap_" ] && [ -d "$T/classes/androidx" ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml \
    src/main/res src/main/assets -newer "$T/resources.ap_" | head -1)" ]; then exit 0; fi
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
    d=$X/$name
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 rejects <id name="x"/> in values; framework-res (API 29) has no android:lStar.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$d/res")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: alias it to the app attr.
for r in $(grep -rl 'int ColorStateListItem_lStar' "$T/generated-sources/r"); do
  sed -i 's#\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)#\1\n        public static final int ColorStateListItem_android_lStar = \3;#' "$r"
done

javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
