#!/usr/bin/env bash
# Android glue for a plain-Maven build (no Gradle, no Android SDK). Run by exec-maven-plugin in
# generate-sources, right after maven-dependency-plugin:copy-dependencies put the AAR files into
# target/aar/main (compile scope) and target/aar/test (test scope, incl. Robolectric's androidx.test:monitor).
#  1. unzips every AAR and puts its classes.jar (+ libs/*.jar) on the class path:
#     main AARs -> target/classes, test AARs -> target/test-classes
#  2. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) against Debian's API-29
#     framework-res.apk into ONE resource APK, and generates R.java for the app package and, with
#     --extra-packages, for every library package (androidx.compose.ui.R, androidx.core.R, ...; AARs ship no R classes)
#  3. writes com/android/tools/test_config.properties, through which Robolectric (binary resources mode)
#     finds the manifest and the resource APK.
# Needs: bash, sed, aapt + android-framework-res (apt-get install aapt android-framework-res), unzip or jar.
set -euo pipefail
BASEDIR=$1; TARGET=$2; AAPT=${3:-aapt}; FRAMEWORK_RES=${4:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${5:-de.telvarel.bremen}; MIN_SDK=${6:-24}; TARGET_SDK=${7:-35}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unzip is much faster than one `jar xf` JVM per archive; jar (always in the JDK) is the fallback
extract() { # ARCHIVE DIR
  if command -v unzip >/dev/null; then unzip -qqo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
  rm -f "$2/META-INF/MANIFEST.MF"
}

OUT=$TARGET/android; GEN=$TARGET/generated-sources/r
rm -rf "$GEN" "$OUT"; mkdir -p "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

# --- 1. AARs ---------------------------------------------------------------------------------------
# app res first: with --auto-add-overlay the first -S wins. A copy, so the fixes below never touch src/.
cp -r "$BASEDIR/src/main/res" "$OUT/res-app"
res_dirs=("$OUT/res-app"); packages=()
for scope in main test; do
  dest=$TARGET/classes; [ $scope = test ] && dest=$TARGET/test-classes
  for file in "$TARGET"/aar/$scope/*.aar; do
    [ -f "$file" ] || continue
    aar=${file%.aar}
    rm -rf "$aar"; mkdir -p "$aar"; extract "$file" "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do   # emoji2 ships libs/repackaged.jar
      if [ -f "$jar" ]; then extract "$jar" "$dest"; fi
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    if [ -d "$aar/res" ]; then res_dirs+=("$aar/res"); fi
  done
done

# aapt v1 knows no <id name="x"/> shorthand (aapt2 writes it into AARs): rewrite to <item type="id">
for d in "${res_dirs[@]}"; do
  find "$d" -path '*/values*' -name '*.xml' -exec sed -i -E \
    's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
done

# --- manifest --------------------------------------------------------------------------------------
# AGP 8 manifests carry no package (the namespace lives in Gradle), but aapt v1 and Robolectric need it;
# Gradle's ${applicationId} placeholder and uses-sdk are filled in the same way.
manifest=$(sed -e "s#\${applicationId}#$APP_PACKAGE#g" "$BASEDIR/src/main/AndroidManifest.xml")
grep -q 'package="' <<<"$manifest" || manifest=$(sed "s#<manifest #<manifest package=\"$APP_PACKAGE\" #" <<<"$manifest")
grep -q '<uses-sdk' <<<"$manifest" || manifest=$(sed "s#<application#<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    <application#" <<<"$manifest")
printf '%s\n' "$manifest" > "$OUT/AndroidManifest.xml"

# --- 2. aapt ---------------------------------------------------------------------------------------
s_args=(); for d in "${res_dirs[@]}"; do s_args+=(-S "$d"); done
extra=$(IFS=:; echo "${packages[*]}")
run_aapt() {
  "$AAPT" package -f -m --auto-add-overlay --non-constant-id \
    -M "$OUT/AndroidManifest.xml" "${s_args[@]}" \
    -I "$FRAMEWORK_RES" -J "$GEN" -F "$OUT/resources.ap_" --extra-packages "$extra" 2>"$OUT/aapt.err"
}
# Debian's framework-res.apk is Android 10 (API 29): android: attributes added later (lStar,
# dataExtractionRules, enableOnBackInvokedCallback, windowSplashScreen*, ...) are unknown to aapt.
# Drop exactly what aapt complains about (only in the copies under target/) and try again.
styleable_drops=(); ok=
for attempt in $(seq 1 40); do
  if run_aapt; then ok=1; break; fi
  progress=
  # "<file>:<line>: error: No resource identifier found for attribute 'X' in package 'android'" (manifest, xml/, layout/ ...)
  while read -r file attr; do
    sed -i -E "s#[[:space:]]+android:$attr=\"[^\"]*\"##g" "$file"; progress=1
    echo "android-resources: dropped android:$attr (newer than API 29) from $file"
  done < <(sed -n -E "s#^(.*):[0-9]+: error: No resource identifier found for attribute '([^']+)' in package 'android'.*#\1 \2#p" "$OUT/aapt.err" | sort -u)
  # "<file>:<line>: error: Error: No resource found that matches the given name: attr 'android:X'." (style items)
  while read -r file attr; do
    sed -i -E "\#<item name=\"android:$attr\"#d" "$file"; progress=1
    echo "android-resources: dropped style item android:$attr (newer than API 29) from $file"
  done < <(sed -n -E "s#^(.*):[0-9]+: error: Error: No resource found that matches the given name: attr 'android:([^']+)'.*#\1 \2#p" "$OUT/aapt.err" | sort -u)
  # "ERROR: In <declare-styleable> S, unable to find attribute android:X" (no file named: search all values)
  while read -r attr; do
    for d in "${res_dirs[@]}"; do
      { grep -rlF --include='*.xml' "<attr name=\"android:$attr\"" "$d" || true; } | xargs -r sed -i -E "\#<attr name=\"android:$attr\"[[:space:]]*/>#d"
    done
    styleable_drops+=("$attr"); progress=1
    echo "android-resources: dropped <attr name=\"android:$attr\"/> from declare-styleables (newer than API 29)"
  done < <(sed -n -E "s#^ERROR: In <declare-styleable> [^,]+, unable to find attribute android:([A-Za-z0-9_]+).*#\1#p" "$OUT/aapt.err" | sort -u)
  [ -n "$progress" ] || break
done
if [ -z "$ok" ]; then cat "$OUT/aapt.err" >&2; exit 1; fi

# Library code still reads R.styleable.<S>_android_<X> for the dropped attrs (androidx.core's
# ColorStateListInflaterCompat: ColorStateListItem_android_lStar -> NoSuchFieldError in Compose).
# Alias each to the index of the library's own <S>_<X> attr, where one exists.
for attr in "${styleable_drops[@]}"; do
  find "$GEN" -name R.java -exec sed -i -E \
    "s/^([[:space:]]*)public static int ([A-Za-z0-9_]+)_$attr = ([0-9]+);/&\n\1public static int \2_android_$attr = \3;/" {} +
done

# --- 3. Robolectric --------------------------------------------------------------------------------
# Robolectric 4.18.1 reads exactly these keys (DefaultManifestFactory); 
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-resources: ${#packages[@]} library packages, ${#res_dirs[@]} res dirs, $(find "$GEN" -name R.java | wc -l) R classes, $(stat -c %s "$OUT/resources.ap_") byte resource APK"
