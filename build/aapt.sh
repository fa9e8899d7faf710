#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts the unpacked AARs' classes into
# target/classes, makes the R classes and the resource apk with Debian's aapt, and writes
# Robolectric's test_config.properties.
set -euo pipefail
target="$1"; pkg="$2"; repo="$3"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Each AAR that the pom names (type aar) is unpacked once into target/aar/<artifact>.
python3 - "$base/pom.xml" <<'PY' > "$target/aars.txt"
import re, sys
for d in re.findall(r'<dependency>(.*?)</dependency>', open(sys.argv[1]).read(), re.S):
    if '<type>aar</type>' in d:
        g, a, v = (re.search('<%s>(.*?)</%s>' % (t, t), d).group(1) for t in ('groupId', 'artifactId', 'version'))
        print(g.replace('.', '/'), a, v)
PY
while read -r group name version; do
  [ -d "$target/aar/$name" ] && continue
  mkdir -p "$target/aar"
  unzip -qo "$repo/$group/$name/$version/$name-$version.aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$target/aar/$name" 2>/dev/null || [ -d "$target/aar/$name" ]
  # aapt 10 reads an id only in the form <item type="id">.
  find "$target/aar/$name" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' {} +
done < "$target/aars.txt"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unzipped" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    touch "$dir/.unzipped"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS
