#!/usr/bin/env bash
# Unpacks the AAR libraries (copied by Maven into target/aar-files), puts their classes where javac and the tests see them, then runs Debian's aapt:
# me.axbox.app.R and each library's R into target/generated-sources/r, and the resources apk that
# Robolectric reads (target/resources.apk, named in src/test/resources test_config.properties).
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*/; do
  name=$(basename "$aar")
  out=$T/classes
  case "$name" in androidx.test*) out=$T/test-classes;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $out
  for lib in "$aar"libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d $out; done
  [ "$out" = "$T/test-classes" ] && continue
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && RES+=(-S "$aar/res")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ -d "$aar/res" ] && PKGS+=("$pkg")
done
extra=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I $FRAMEWORK -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.apk
