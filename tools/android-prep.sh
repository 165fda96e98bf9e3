#!/usr/bin/env bash
# Unpacks AARs, generates R.java for the app and for every unpacked AAR that has resources,
# builds the binary resource apk Robolectric loads, and writes
# com/android/tools/test_config.properties onto the test class path.
# Args: <target dir> <app package>
set -euo pipefail
TARGET="$1"; APP_PKG="$2"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unpack each AAR (copied by maven-dependency-plugin) and its classes into target/classes
rm -rf "$TARGET/aar"; mkdir -p "$TARGET/aar" "$TARGET/classes"
for f in "$TARGET"/aar-files/*.aar; do
  d="$TARGET/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'assets/*' 'libs/*.jar' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  # aapt (v1) does not know aapt2's <id name="x"/> shorthand
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$TARGET/classes"
  done
done

# 2. drop references to android: attributes newer than the framework-res.apk that
#    aapt links against (Debian's is API 29: no android:lStar etc.)
aapt dump resources "$FRAMEWORK" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$TARGET/framework-attrs.txt"
VALUES=$(find "$TARGET"/aar/*/res -path '*/values*' -name '*.xml' 2>/dev/null || true)
if [ -n "$VALUES" ]; then
  grep -ohE 'name="android:[A-Za-z0-9_]+"' $VALUES | sed 's/name="android:\(.*\)"/\1/' | sort -u \
    | comm -23 - "$TARGET/framework-attrs.txt" > "$TARGET/missing-attrs.txt"
  while read -r a; do
    sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d" $VALUES
  done < "$TARGET/missing-attrs.txt"
  echo "android-prep: dropped newer framework attrs: $(paste -sd' ' "$TARGET/missing-attrs.txt")"
fi

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
args=(-S "$BASE/src/main/res")
pkgs=()
for dir in "$TARGET"/aar/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
# -0 tflite: the app reads its model asset through openFd, which needs it stored uncompressed
aapt package -f -m --auto-add-overlay --no-version-vectors -0 tflite \
  -M "$BASE/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$TARGET/resources.ap_"

CFG="$TARGET/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: R for $APP_PKG + ${#pkgs[@]} AAR packages, $(($(echo "${args[@]}" | wc -w) / 2)) res dirs"
