#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path, compiles their resources and src/main/res with
# aapt2 against Debian's framework-res.apk, links target/resources.apk (with the assets) and writes R
# for the library packages. The ids of the committed R.java files are pinned with --stable-ids.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/flat $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
links=() packages=com.dortarix.devkit.about
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar) d=$T/aar/$name out=$T/test-classes
  unzip -qo "$aar" -d "$d"
  [ -f $T/aars/main/$name.aar ] && out=$T/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ $out = $T/classes ] && [ -d "$d/res" ] || continue
  # framework-res is API 29: leave out the folders qualified for API 30 and above
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  aapt2 compile --dir "$d/res" -o $T/flat/$name.zip
  links+=(-R $T/flat/$name.zip)
  [ -s "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
# pin the ids of the committed R.java files: "com.dortarix.store:type/name = 0x7f......"
awk 'match($0, / class [a-z]+ /) { type = substr($0, RSTART + 7, RLENGTH - 8) }
     / static final int [A-Za-z0-9_]+ = / && type != "styleable" {
       name = $5; value = $7; sub(/;/, "", value)
       if (type == "style") gsub(/_/, ".", name)
       if (value !~ /^0x/) value = sprintf("0x%08x", value)
       print "com.dortarix.store:" type "/" name " = " value }' \
  src/main/java/com/dortarix/store/R.java src/main/java/androidx/cardview/R.java \
  src/main/java/com/dortarix/developertools/deviceapi/R.java | sort -u > $T/stable-ids.txt
aapt2 link -o $T/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --no-version-vectors "${links[@]}" -R $T/flat/app.zip \
  -A src/main/assets --java $T/generated-sources/r --extra-packages $packages --stable-ids $T/stable-ids.txt
# these packages keep their committed R.java
rm -rf $T/generated-sources/r/com/dortarix/store $T/generated-sources/r/androidx/cardview \
  $T/generated-sources/r/com/dortarix/developertools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.dortarix.store
EOF
