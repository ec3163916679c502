#!/usr/bin/env bash
# Run by Maven in generate-sources: the sources to compile, the Android libraries' classes and
# resources, R and the resource APK (aapt), and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
PKG=com.pelvaro.Receiver.droid.ADDVALUEPART

# 1. src/main/java less excluded-sources.txt (a path, optionally followed by "# why")
rm -rf "$T/main-src" && mkdir -p "$T/main-src"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' excluded-sources.txt 2>/dev/null > "$T/excluded.lst" || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$T/all.lst"
sort -u "$T/excluded.lst" | comm -23 "$T/all.lst" - > "$T/included.lst"
(cd src/main/java && tar -cf - -T "../../../$T/included.lst") | tar -xf - -C "$T/main-src"
# classes of sources left out since the last build would still satisfy the compilers: start afresh
if ! cmp -s "$T/included.lst" "$T/included.prev"; then rm -rf "$T/classes" "$T/aar"; cp "$T/included.lst" "$T/included.prev"; fi
# src/test/java less held-tests.txt (tests whose subjects are not in the build yet)
rm -rf "$T/test-src" "$T/test-classes" && mkdir -p "$T/test-src" && cp -r src/test/java/. "$T/test-src/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' held-tests.txt 2>/dev/null | while read -r f; do rm -f "$T/test-src/$f"; done

# 2. each AAR: classes.jar into target/classes, res/ and manifest kept for aapt
mkdir -p "$T/classes" "$T/aar"
RES_ARGS=() PKGS=()
for aar in "$T"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    # aapt 1 reads ids only as <item type="id" .../>
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.done"
  fi
  # kotlinc finds a library's top-level functions (koin-android's androidContext) through its .kotlin_module, which a compile may drop
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" >/dev/null 2>&1 || true
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. R and the resource APK
mkdir -p "$T/generated-sources/r" src/main/res
# the company's own libraries (clmsdk, appcore, udtlibrary) are not served: the code's R of theirs is made from src/main/res
PKGS+=(com.pelvaro.clmsdk com.pelvaro.sdk.appcore com.pelvaro.udtlibrary)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --custom-package "$PKG" -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  ${EXTRA:+--extra-packages "$EXTRA"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 4. Robolectric's view of the build
mkdir -p "$T/test-config/com/android/tools"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
