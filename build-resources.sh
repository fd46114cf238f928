#!/bin/sh
# Run by Maven after maven-dependency-plugin copied every AAR to target/aar: unzips each,
# puts its classes into target/classes and links all resources with aapt
# (R.java for the app and every library package, and target/resources.ap_ for Robolectric).
set -e
cd "$(dirname "$0")"
S= P=
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows <item type="id">, not aapt2's <id> tag
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id #<item type="id" #g; s#</id>#</item>#g' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -J target/generated-sources/r -F target/resources.ap_
