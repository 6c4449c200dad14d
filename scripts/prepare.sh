#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aars, compiles the resources with Debian's aapt
# into R (for the app and every library package) and target/resources.ap_, and builds the libcr stand-in.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && (cd "$target/classes" && jar xf "../../$jar")
  done
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$target/classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" stubs/native/cr.c -o "$target/native/libcr.so"
