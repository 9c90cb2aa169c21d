#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied into target/aar (classes into
# target/classes, Robolectric's test AARs into target/test-lib-classes), then compiles the app's and
# the libraries' res/ with Debian's aapt into an R.java per package and target/resources.ap_, and
# writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
app_package=jp.gr.java_conf.indoorcorgi.tenkidb
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-lib-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=()
packages=()
unpack() { # $1 = aar, $2 = folder for its classes
  local name dir
  name=$(basename "$1" .aar)
  dir="$t/aar-unpacked/$name"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects three forms that newer tools accept: mend them in the unpacked copy.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  local package
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.cardview keeps its committed R.java (src/main/java/androidx/cardview/R.java); the
  # test-only AARs need no R
  if [ "$package" != androidx.cardview ] && [ "$2" = "$t/classes" ]; then packages+=("$package"); fi
}
for aar in "$t"/aar/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aar/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/test-lib-classes"; done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" --extra-packages "$extra" \
  -S src/main/res "${res_args[@]}" \
  -I "$framework" -M src/main/AndroidManifest.xml \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$app_package
PROPS
