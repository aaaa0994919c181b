#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes go into target/classes, and
# for the support libraries and the other UI libraries their resources join the app's own, so that
# Debian's aapt makes R for the app, for com.Dorvadex.Shared and for each library.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res_args=() pkgs=com.Dorvadex.Shared
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir="$out/aars/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -x "META-INF/*" -d "$out/classes" 2>/dev/null || [ $? -eq 11 ]; fi
  # androidx is here only for the classes that EasyPermissions links against; its resources would
  # clash with the support library's, and nothing inflates them.
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
