#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Called by maven-antrun-plugin:
#   android.sh explode BASEDIR  (initialize)       explode target/aar/**/*.aar (copied there by
#       maven-dependency-plugin) into a folder beside each, and merge every classes.jar (+ libs/*.jar)
#       into target/classes; test-scope aars (target/aar-test) into target/test-classes
#   android.sh aapt BASEDIR     (generate-sources) Debian's aapt over src/main/res plus each aar's res/:
#       target/app.ap_ (resources.arsc, compiled xml, binary manifest) and
#       target/generated-sources/aapt/**/R.java for the aar packages only; the app's own
#       com.allalin.signage.R is the committed src/main/java/com/allalin/signage/R.java
set -euo pipefail
step="$1"; base="$2"; target="$base/target"
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"

explode() { # $1 = folder of copied aars, $2 = classes output folder
  local aars="$1" out="$2"
  [ -d "$aars" ] || return 0
  mkdir -p "$out"
  find "$aars" -name '*.aar' | sort | while IFS= read -r aar; do
    local dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && "$JAR" xf "$aar")
      touch "$dir"
    fi
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$out" && "$JAR" xf "$j")
    done
  done
  # keep the *.kotlin_module files: Kotlin finds top-level functions (toUri, lifecycleScope) through them
  [ -d "$out/META-INF" ] && find "$out/META-INF" -type f ! -name '*.kotlin_module' -delete
  return 0
}

aapt_step() {
  local framework=/usr/share/android-framework-res/framework-res.apk
  command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  # rewrite aapt2-only syntax in the aars' res/ (idempotent)
  aapt dump resources "$framework" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' \
    | sort -u > "$target/framework-attrs.txt"
  "$JAVA" "$base/build/AarRes.java" "$target/aar" "$target/framework-attrs.txt"
  local res_args=() manifest dir
  while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  done < <(find "$target/aar" -mindepth 2 -name AndroidManifest.xml | sort)
  local gen="$target/generated-sources/aapt"
  rm -rf "$gen" "$target/aapt-app-r"; mkdir -p "$gen" "$target/aapt-app-r"
  aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/aapt-app-r" --output-text-symbols "$target" \
    -F "$target/app.ap_"
  # library R classes from each aar's R.txt with the merged table's values (target/R.txt);
  # the app's own R is the committed one
  "$JAVA" "$base/build/RGen.java" "$target/R.txt" "$target/aar" "$gen" com.allalin.signage
}

case "$step" in
  explode) explode "$target/aar" "$target/classes"; explode "$target/aar-test" "$target/test-classes" ;;
  aapt) aapt_step ;;
  *) echo "usage: android.sh explode|aapt BASEDIR" >&2; exit 2 ;;
esac
