#!/bin/sh
# Android glue for the Maven-only build; exec-maven-plugin runs it in generate-sources, from ${basedir}.
# Inputs (maven-dependency-plugin):  target/aar/<scope>/*.aar             every AAR dependency
#                                    target/aapt-android/                 android-all 12.1 (API 32) resources.arsc+manifest
# Usage: sh android-build.sh <java.home> <minSdk> <targetSdk>
# The engine stand-in (stubs/engine) is built for this machine's own architecture.
set -eu
JH=$1 MIN_SDK=$2 TARGET_SDK=$3 T=target
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)

# 1. Unpack every AAR; its classes.jar (+ libs/*.jar) go to the class dir of its scope (test scope -> test-classes)
mkdir -p $T/classes $T/test-classes
for a in $T/aar/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $d in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
  # Debian's aapt (v1) does not know aapt2's <id name="x"/> shorthand
  if [ -d "$d/res" ]; then find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id \(name="[^"]*"\) */>|<item type="id" \1/>|g' {} +; fi
done

# 2. aapt: app res (wins) + every library res -> resources.apk; R.java for the app and each library that has an R.txt
# the build time in ms, under the name that as_build_timestamp_resource_name gives
mkdir -p $T/res-build/values
echo "<resources><string name=\"as_build_timestamp\">$(date +%s)000</string></resources>" > $T/res-build/values/as_build.xml
RES="-S src/main/res -S $T/res-build" LIBS="" ASSETS=""
# test resources under their own qualifiers, which a test picks with @Config(qualifiers = ...)
if [ -d src/test/res ]; then RES="$RES -S src/test/res"; fi
for d in $T/aar/compile/*/ $T/aar/runtime/*/; do
  if [ -d "${d}res" ]; then RES="$RES -S ${d}res"; fi
  if [ -s "${d}R.txt" ]; then LIBS="$LIBS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)"; fi
done
# assets: the app's, and beside them the test data that Robolectric reads (src/test/assets)
rm -rf $T/assets; mkdir -p $T/assets
for a in src/main/assets src/test/assets; do if [ -d $a ]; then cp -r $a/. $T/assets/; fi; done
ASSETS="-A $T/assets"
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml $RES $ASSETS -I $T/aapt-android \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --extra-packages "${LIBS#:}" -J $T/generated-sources/r -F $T/resources.apk
find $T/generated-sources/r -name R.java > $T/r-sources.txt
"$JH/bin/javac" --release 17 -nowarn -d $T/classes @$T/r-sources.txt

# 3. Robolectric (binary resources) build-system API, read from the test class path
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=$PKG
P

# 4. JNI library, found through -Djava.library.path=target/jni
mkdir -p $T/jni
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/jni/libASApp.so stubs/engine/*.c
