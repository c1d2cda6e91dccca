#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes, and
# makes the R classes and the resource apk (target/resources.ap_) with Debian's aapt.
set -e
cd target
mkdir -p classes generated-sources/r
res= pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  if [ -d "$dir/res" ]; then
    # aapt predates the <id name="..."/> form.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "${pkgs#:}" $res
