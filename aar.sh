#!/bin/sh
# Called by the antrun step in pom.xml with the path of every AAR the build depends on.
# Each AAR's classes go into target/classes; aapt then builds R (for the app and every AAR with
# resources) and the resource apk that Robolectric reads, from src/main/res and the AARs' res.
set -e
out=target/aar
rm -rf "$out"
mkdir -p "$out" target/classes target/generated-sources/r
n=0
res=""
pkgs=""
for aar in "$@"; do
  n=$((n + 1))
  dir="$out/$n"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd target/classes && jar xf "../aar/$n/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res --extra-packages "$pkgs" \
  -J target/generated-sources/r -F target/resources.ap_
