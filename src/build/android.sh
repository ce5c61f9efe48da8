#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/<scope>/, puts their classes
# on javac's classpath (target/classes, or target/test-classes for test scope), runs Debian's aapt
# over the app's and the libraries' resources (R sources + resource apk) and writes Robolectric's
# test_config.properties.
set -euo pipefail
top=$(pwd)
t=$top/target
mkdir -p "$t/classes" "$t/test-classes" "$t/android" "$t/generated-sources/aapt" "$t/test-config/com/android/tools"
exec 9>"$t/android.lock"
flock 9
res=()
pkgs=()
for scope in compile test; do
  [ "$scope" = compile ] && out=$t/classes || out=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    fi
    if [ ! -e "$out/.aar-$(basename "$d")" ]; then
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] && (cd "$out" && jar xf "$j")
      done
      touch "$out/.aar-$(basename "$d")"
    fi
    [ "$scope" = compile ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf "$out/META-INF"/*.SF "$t/classes/META-INF"/*.SF 2>/dev/null || true
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/aapt" --extra-packages "$extra" \
  --output-text-symbols "$t/android" -F "$t/android/resources.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=ru.lorvator.coreapp
EOT
