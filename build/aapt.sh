#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: classes onto the class
# paths, assets merged, resources handed to Debian's aapt, which makes R for the app and for each
# library package and packs target/resources.ap_ for Robolectric.
set -euo pipefail
cd target
rm -rf aar assets generated-sources/r
mkdir -p aar assets classes test-classes generated-sources/r
res=() pkgs=()
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "aar/$n"
  dest=classes
  case $n in androidx.test*) dest=test-classes ;; esac
  for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
  done
  [ -d "aar/$n/assets" ] && cp -r "aar/$n/assets/." assets/
  if [ -d "aar/$n/res" ]; then
    # aapt 1 reads no <id name="x"/> in values files
    find "aar/$n/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "aar/$n/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" -A assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
# the stand-ins in stubs/java replace the AARs' copies of the same classes
(cd ../stubs/java && find . -name '*.java') | while read -r j; do
  rm -f "classes/${j%.java}.class" "classes/${j%.java}"\$*.class
done
