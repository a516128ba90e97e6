#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied, then makes R and the resource apk with Debian's aapt,
# and tells Robolectric where they are. Run by Maven in generate-sources; $1 is the build directory.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unpack NAME.aar into $x/NAME, its classes into the given output folder
unpack() {
  local aar=$1 out=$2 name
  name=$(basename "$aar" .aar)
  [ -d "$x/$name" ] && return 0
  mkdir -p "$x/$name"
  unzip -q -o "$aar" -d "$x/$name"
  for jar in "$x/$name/classes.jar" "$x/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ -d "$x/$name/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor format on android: attributes
    find "$x/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    # material refers to ids before it declares them
    mkdir -p "$x/$name/res/values"
    { grep -rhoE '@\+id/[A-Za-z0-9_]+' "$x/$name/res" || true; } | sed 's#@+id/##' | sort -u |
      awk 'BEGIN{print "<resources>"} {print "<item type=\"id\" name=\"" $0 "\"/>"} END{print "</resources>"}' \
      > "$x/$name/res/values/predeclared_ids.xml"
  fi
}

for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$x/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

apk=$target/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$apk"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.selrodor.live
PROPS
