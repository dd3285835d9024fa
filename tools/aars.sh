#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes go
# to target/classes (test-only ones to target/test-classes), and one aapt call makes the R classes
# of the app and of each library from src/main/res and the libraries' res, plus target/resources.ap_.
# Usage: tools/aars.sh FRAMEWORK_RES_APK   (run from the project root, as Maven does)
set -euo pipefail
frameworkRes=$1
target=target
out=$target/aars/unpacked
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

resArgs=()
packages=()
unpack() { # unpack AAR CLASSES_DIR
  local aar=$1 classes=$2 dir
  dir=$out/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  true
}

for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$out/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 (API 29) chokes on three forms in these libraries' res; each is rewritten in the copy
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resArgs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview.R is src/main/java/androidx/cardview/R.java
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
done

for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resArgs[@]}" \
  -I "$frameworkRes" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
