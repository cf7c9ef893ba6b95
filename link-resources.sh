#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that Maven copied to aars/, puts their classes in
# classes/, links every res with Debian's aapt into resources.ap_, generates the libraries' R
# classes in gen/ and writes Robolectric's test config. Arguments: project dir, framework-res.apk.
set -euo pipefail
base=$1 framework=$2
rm -rf aar gen && mkdir -p aar gen classes/com/android/tools
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the <id name="..."/> shorthand.
    find "$d/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$framework" -F resources.ap_ -J gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java is the app's R.
rm gen/shop/bobinka/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=shop.bobinka.app\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
