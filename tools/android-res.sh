#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, phase generate-sources):
#  1. unpacks each .aar that maven-dependency-plugin copied to $BUILD/aar-files/{main,test}
#     into $BUILD/aars/{main,test}/<name>/, unzips its classes.jar and libs/*.jar into
#     $BUILD/aar-classes/{main,test}, and copies those to a fresh $BUILD/classes and
#     $BUILD/test-classes: Maven puts no AAR on a class path, but these two folders are on it;
#  2. runs Debian's aapt over the app's res/ plus the res/ of every main AAR, producing
#     $BUILD/generated-sources/r/**/R.java   R for the app package and for each library package,
#                                            compiled to $BUILD/r-classes and copied to $BUILD/classes
#     $BUILD/resources.apk                   binary resources + manifest, read by Robolectric
#  3. copies SRC_MAIN_DIR/java, less the EXCLUDED paths (one a line), to $BUILD/generated-sources/app,
#     and writes the view-binding classes of res/layout to $BUILD/generated-sources/bindings
# Usage: android-res.sh SRC_MAIN_DIR BUILD_DIR [EXCLUDED]
set -euo pipefail
SRC=$1 BUILD=$2 EXCLUDED=${3:-}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29

# --- aapt and the framework come from Debian; install them when missing (as root) ---------------
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-res.sh: installing Debian packages aapt android-framework-res" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
      || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
  else
    echo "android-res.sh: needs aapt: apt-get install -y aapt android-framework-res" >&2
    exit 1
  fi
fi

extract() {   # extract ZIP_FILE DEST_DIR
  if command -v unzip >/dev/null; then unzip -qo "$1" -x 'META-INF/MANIFEST.MF' -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# --- 1. AARs --------------------------------------------------------------------------------------
# Unpack once per set of AARs into $BUILD/aars/{main,test}/<name>/ and $BUILD/aar-classes/{main,test}.
list=$(ls "$BUILD"/aar-files/*/*.aar 2>/dev/null | xargs -r -n1 basename | sort)
if [ "$list" != "$(cat "$BUILD/aars/.list" 2>/dev/null)" ]; then
  rm -rf "$BUILD/aars" "$BUILD/aar-classes"
  for scope in main test; do
    mkdir -p "$BUILD/aar-classes/$scope"
    for aar in "$BUILD/aar-files/$scope"/*.aar; do
      [ -e "$aar" ] || continue
      dir=$BUILD/aars/$scope/$(basename "$aar" .aar)
      mkdir -p "$dir"
      extract "$aar" "$dir"
      # res/ of AARs is written for aapt2; make it palatable to aapt (v1):
      #  <id name="x"/> -> <item type="id" name="x"/>;  a format= on a framework attr inside a
      #  declare-styleable reads to aapt as a second definition of android:x: drop it;
      #  layouts may use @id/x before any @+id/x: aapt wants @+id/x there
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      fi
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && extract "$jar" "$BUILD/aar-classes/$scope"
      done
    done
  done
  echo "$list" > "$BUILD/aars/.list"
fi
# Every build starts target/classes and target/test-classes afresh from the AAR classes: kapt
# must not see the previous build's own output (Hilt would take its earlier root as done and
# generate no component), and Maven's Kotlin build is not incremental anyway.
rm -rf "$BUILD/classes" "$BUILD/test-classes" "$BUILD/generated-sources/kapt" "$BUILD/generated-test-sources/kapt" \
       "$BUILD/kaptStubs" "$BUILD/maven-status"
cp -a "$BUILD/aar-classes/main" "$BUILD/classes"
cp -a "$BUILD/aar-classes/test" "$BUILD/test-classes"

# --- 2. aapt -------------------------------------------------------------------------------------
OUT_R=$BUILD/generated-sources/r
APK=$BUILD/resources.apk
R_CLASSES=$BUILD/r-classes
if [ -f "$APK" ] && [ -d "$R_CLASSES" ] && \
   [ -z "$(find "$SRC/AndroidManifest.xml" "$SRC/res" $( [ -d "$SRC/assets" ] && echo "$SRC/assets") \
             "$BUILD/aars/.list" "$0" -newer "$APK" -print -quit)" ]; then
  :   # up to date
else
  args=(-S "$SRC/res")          # the first -S wins over later ones
  # the shared layers' and the one-tap SDK's R classes carry the app's ids
  pkgs=(com.dorrerix.base com.dorrerix.webview com.dorrerix.photopicker com.mobile.auth)
  for lib in "$BUILD"/aars/main/*/; do
    [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] || continue
    args+=(-S "${lib%/}/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)")
  done
  [ -d "$SRC/assets" ] && args+=(-A "$SRC/assets")   # Robolectric reads assets from the apk

  rm -rf "$OUT_R" "$R_CLASSES" "$APK"; mkdir -p "$OUT_R"
  aapt package -f -m --auto-add-overlay \
    -M "$SRC/AndroidManifest.xml" \
    -I "$FRAMEWORK" \
    "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$OUT_R" \
    -F "$APK"
  # Each R.java holds every resource id (~2 MB each): compile them here, once, rather than
  # have kapt, kotlinc and javac read them as sources on every build.
  JAVAC=javac; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ] && JAVAC=$JAVA_HOME/bin/javac
  find "$OUT_R" -name R.java > "$BUILD/r-sources.txt"
  rm -rf "$R_CLASSES.tmp"; mkdir -p "$R_CLASSES.tmp"
  "$JAVAC" -nowarn -encoding UTF-8 -d "$R_CLASSES.tmp" @"$BUILD/r-sources.txt"
  mv "$R_CLASSES.tmp" "$R_CLASSES"
fi
cp -a "$R_CLASSES/." "$BUILD/classes/"

# --- 3. sources: the app less the excluded files, and the view bindings ---------------------------
rm -rf "$BUILD/generated-sources/app" "$BUILD/generated-sources/bindings"
cp -a "$SRC/java" "$BUILD/generated-sources/app"
for f in $EXCLUDED; do rm -f "$BUILD/generated-sources/app/$f"; done
python3 "$(dirname "$0")/bindings.py" "$SRC/res" "$BUILD/generated-sources/bindings" \
  "$BUILD/generated-sources/app" "$(dirname "$SRC")/../stubs"
