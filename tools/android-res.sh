#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
#   target/aar/main-files/*.aar  AARs of scope compile/runtime    target/aar/test-files/*.aar  AARs of every scope
#   target/fw/                   AndroidManifest.xml + resources.arsc of org.robolectric:android-all 14 (API 34)
# It 1) puts each AAR's classes.jar (and libs/*.jar) on the class path by unpacking it into
#       target/classes (main AARs) or target/test-classes (test-only AARs),
#    2) compiles app + library resources with aapt2 (macros expanded first) and links them into
#       target/app.ap_ (read by Robolectric through com/android/tools/test_config.properties),
#    3) writes R.java for the app and every library package (same ids) into target/generated-sources/r.
# Needs: aapt2 (Debian package aapt), zip, unzip, java. Work already done is skipped on a warm build.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
SKIP_R=" ${SKIP_R_PACKAGES:-androidx.recyclerview} "   # packages whose R class the project keeps by hand
S=$T/android-stamps; mkdir -p "$S" "$T/classes" "$T/test-classes" "$T/flat"

names() { for f in "$T/aar/$1-files"/*.aar; do basename "$f" .aar; done; }
MAIN=$(names main); TEST=$(names test)

# 0. unpack AARs to target/aar/x/<artifactId-version>/
for s in main test; do
  for n in $(names $s); do
    [ -d "$T/aar/x/$n" ] || { mkdir -p "$T/aar/x/$n"; unzip -qo "$T/aar/$s-files/$n.aar" -d "$T/aar/x/$n"; }
  done
done

# 1. AAR classes onto the class path (main AARs -> target/classes, test-only AARs -> target/test-classes)
for n in $TEST; do
  dest=$T/test-classes; grep -qx "$n" <<<"$MAIN" && dest=$T/classes
  [ -f "$dest/.aar-$n" ] && continue
  for j in "$T/aar/x/$n/classes.jar" "$T/aar/x/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$dest" 2>/dev/null || [ $? -le 11 ]
  done
  touch "$dest/.aar-$n"
done

# 2. framework resource table. Debian's aapt2 (Android 10) crashes (SIGSEGV in
# LoadedPackage::FindEntryByName) on the sparse type chunks of the API 34 resources.arsc;
# `aapt2 optimize` rewrites the table densely and that one links.
FW=$T/fw/android.apk
if [ ! -f "$FW" ]; then
  (cd "$T/fw" && rm -f raw.apk && zip -q -0 raw.apk AndroidManifest.xml resources.arsc)
  aapt2 optimize -o "$FW" "$T/fw/raw.apk" 2>/dev/null
fi

# 3. library resources: expand macros, compile once per set of AARs
libs=(); pkgs=(); args=()
for n in $MAIN; do
  d=$T/aar/x/$n
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then libs+=("$n"); args+=("$n=$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$SKIP_R" in *" $p "*) ;; *) pkgs+=("$p");; esac
  fi
done
if [ "$(cat "$S/res-libs" 2>/dev/null)" != "${libs[*]}" ]; then
  rm -rf "$T/res-prep" "$T/flat"; mkdir -p "$T/flat"
  java "$B/tools/ExpandMacros.java" "$T/res-prep" "${args[@]}"
  for n in "${libs[@]}"; do aapt2 compile --dir "$T/res-prep/$n" -o "$T/flat/$n.zip"; done
  echo "${libs[*]}" > "$S/res-libs"
fi

# 4. app resources + link (libraries as overlays in dependency order, the app last so it wins)
aapt2 compile --dir "$B/src/main/res" -o "$T/flat/app.zip"
overlays=(); for n in "${libs[@]}"; do overlays+=(-R "$T/flat/$n.zip"); done
rm -rf "$T/r-new"; mkdir -p "$T/r-new" "$T/generated-sources/r"
aapt2 link -o "$T/app.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  -A "$B/src/main/assets" --auto-add-overlay "${overlays[@]}" -R "$T/flat/app.zip" \
  --java "$T/r-new" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --output-text-symbols "$T/R.txt" 2> >(grep -v "Unknown chunk type" >&2)
# replace an R.java only when it changed, so that javac's stale check can skip a warm build
(cd "$T/r-new" && find . -name R.java) | while read -r r; do
  cmp -s "$T/r-new/$r" "$T/generated-sources/r/$r" || { mkdir -p "$(dirname "$T/generated-sources/r/$r")"; cp "$T/r-new/$r" "$T/generated-sources/r/$r"; }
done
(cd "$T/generated-sources/r" && find . -name R.java) | while read -r r; do [ -f "$T/r-new/$r" ] || rm -f "$T/generated-sources/r/$r"; done
echo "android-res: ${#libs[@]} resource libraries, R for app + ${#pkgs[@]} library packages: ${pkgs[*]}"
