#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the class output, res for aapt) and makes the R
# classes and the resource apk with Debian's aapt; writes Robolectric's test_config.properties.
# Called by pom.xml in generate-sources: build-res.sh <build dir> <framework-res.apk> <app package> <extra R packages>
set -euo pipefail
out=$1; framework=$2; pkg=$3; extra=$4
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/aar-x" "$out/generated-sources/r" "$out/generated-test-config/com/android/tools"
res_args=()
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  mark="$out/classes/.aar-$name"
  if [ ! -f "$mark" ] || [ "$aar" -nt "$mark" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # META-INF/*.kotlin_module stays: Kotlin finds top-level functions through it
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'
    touch "$mark"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra="$extra:$p"
  fi
done
# assets: the H5 bundle dist.zip made from src/main/h5, the ring sound ding.wav, and src/main/assets if any
rm -rf "$out/assets"; mkdir -p "$out/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$out/assets/"
jar --create --no-manifest --file "$out/assets/dist.zip" -C "$root/src/main/h5" .
python3 - "$out/assets/ding.wav" <<'PY'
import math, sys, wave
w = wave.open(sys.argv[1], "wb"); w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
w.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * 880 * i / 8000)) for i in range(1600))); w.close()
PY
assets=(-A "$out/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$out/resources.ap_"
cat > "$out/generated-test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
