#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every
# AAR at target/aar/<scope>/<groupId.artifactId-version>.aar.  Does, with no Android SDK:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (compile/runtime AARs) or target/test-classes (test AARs)
#  2. aapt (Debian, API 29 framework) -> target/resources.ap_ + R.java of every library package
#     (the app's own R.java is the checked-in one; its ids are checked against aapt's)
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric binary resources
set -euo pipefail
B=$(cd "$(dirname "$0")" && pwd)
T=$B/target
AAR=$T/aar
CAP=$B/node_modules/@capacitor/android/capacitor/src/main
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
[ -d "$CAP" ] || { echo "missing $CAP: run npm install first" >&2; exit 1; }

# 1. classes of the AARs
for f in "$AAR"/*/*.aar; do rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; done
# aapt2-only syntax that API-29 aapt rejects: <id name="x"/> -> <item type="id" name="x"/>
# android:lStar (API 31) is not in the API-29 framework-res.apk: declare a local attr named android_lStar instead,
# so the styleable field keeps its name ColorStateListItem_android_lStar that androidx.core's classes read
find "$AAR" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
for d in "$AAR"/*/*/; do
  case "$d" in "$AAR"/test/*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  mkdir -p "$dest"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
done

# 2. resources: app first (wins), then Capacitor, then the AARs
RES=(-S "$B/src/main/res" -S "$CAP/res")
PKGS=(com.getcapacitor.android)
rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r "$CAP/assets/." "$T/assets/"
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/assets/"
for d in "$AAR"/*/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -s "$d/R.txt" ]; then   # the library's code reads its own R class
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/r-gen" "$T/generated-sources/r" && mkdir -p "$T/r-gen" "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" -A "$T/assets" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/r-gen" --output-text-symbols "$T" -F "$T/resources.ap_"

# the app's R.java stays the checked-in one: fail if a resource the app defines has another id in the apk
APP_R=$B/src/main/java/${APP_PKG//.//}/R.java
awk '/static final class/ {c=$5} /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/ {gsub(/[=;]/," "); print c, $(NF-1), $NF}' "$APP_R" \
  | while read -r type name v; do printf '%s %s %d\n' "$type" "$name" "$v"; done | sort > "$T/R.checked-in.txt"
grep '^int ' "$T/R.txt" | while read -r _ type name v; do printf '%s %s %d\n' "$type" "$name" "$v"; done | sort > "$T/R.aapt.txt"
bad=$(awk 'NR==FNR {id[$1" "$2]=$3; next} ($1" "$2) in id && id[$1" "$2] != $3' "$T/R.aapt.txt" "$T/R.checked-in.txt")
if [ -n "$bad" ]; then
  echo "checked-in R.java ids that differ in the apk (pin them in res/values/public.xml):" >&2
  echo "$bad" >&2; exit 1
fi
pinned=$(grep -c '<public ' "$B/src/main/res/values/public.xml")
found=$(awk 'NR==FNR {id[$1" "$2]=$3; next} ($1" "$2) in id' "$T/R.aapt.txt" "$T/R.checked-in.txt" | wc -l)
[ "$found" -ge "$pinned" ] || { echo "only $found of $pinned pinned resources match R.java" >&2; exit 1; }
rm -f "$T/r-gen/${APP_PKG//.//}/R.java"
cp -r "$T/r-gen/." "$T/generated-sources/r/"

# 3. Robolectric (4.18.1 reads only these 3 keys; assets come from the apk, hence aapt -A)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-res: ${#PKGS[@]} R packages, $(( ${#RES[@]} / 2 )) res dirs -> $T/resources.ap_"
