#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources):
#   android-res.sh BASEDIR BUILDDIR AAR_PATH ANDROID_ALL_JAR
# For every .aar on CLASSPATH (in pom order: dependents before their dependencies):
#   - classes.jar and libs/*.jar are unpacked into BUILDDIR/classes (so javac and the tests see them)
#   - res/ is copied to BUILDDIR/aar-res/NAME and patched for aapt v1 (tools/aar-res-fix.pl)
# Then aapt v1 links src/main/res + all AAR res against Debian's framework-res.apk into
#   BUILDDIR/generated-sources/r/**/R.java   (app package + every library package)
#   BUILDDIR/resources.ap_                  (resources.arsc, compiled XML, assets, manifest)
set -euo pipefail
base=$1; out=$2; cp=$3; androidall=${4:-}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=${APP_MANIFEST:-$base/src/main/AndroidManifest.xml}   # app inputs (override via env)
appres=${APP_RES:-$base/src/main/res}
appassets=${APP_ASSETS:-$base/src/main/assets}
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$fw" ] || ! command -v unzip >/dev/null 2>&1; then
  bash "$base/tools/install-deps.sh"
fi
work=$out/aar; res=$out/aar-res; gen=$out/generated-sources/r; classes=$out/classes
stamp=$out/android-res.stamp
aars=(); IFS=: read -r -a entries <<<"$cp"
for e in "${entries[@]}"; do case $e in *.aar) aars+=("$e");; esac; done

# up to date? (same AAR list, no input newer than the stamp, outputs still there)
list=$(printf '%s\n' "${aars[@]}")
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ] && [ -f "$out/resources.ap_" ] && [ -d "$gen" ] \
   && [ -f "$classes/.aar-classes" ] \
   && [ -z "$(find "$manifest" "$base/tools" "$base/pom.xml" $( [ -d "$appres" ] && echo "$appres") \
                  $( [ -d "$appassets" ] && echo "$appassets") -newer "$stamp" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi

rm -rf "$work" "$res" "$gen"; mkdir -p "$work" "$res" "$gen" "$classes"
sargs=(); pkgs=()
for a in "${aars[@]}"; do
  n=$(basename "$a" .aar); d=$work/$n
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$res/$n"; sargs+=(-S "$res/$n")
  fi
  if [ -s "$d/R.txt" ]; then   # the library's code reads its own R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -rf "$classes/META-INF" "$classes/module-info.class"   # AAR jar metadata is not ours
touch "$classes/.aar-classes"
# framework-res.apk may be older than the AARs' compileSdk (bookworm: API 29): see aar-res-fix.pl 6./7.
api=$(aapt dump badging "$fw" | sed -n "s/.*versionCode='\([0-9]*\)'.*/\1/p")
aapt dump resources "$fw" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' > "$out/framework-attrs.txt"
perl "$base/tools/aar-res-fix.pl" --api "$api" --fw-attrs "$out/framework-attrs.txt" --removed "$out/removed-attrs.txt" "$res"
assets=(); [ -d "$appassets" ] && assets=(-A "$appassets")
own=(); [ -d "$appres" ] && own=(-S "$appres")
extra=$(IFS=:; echo "${pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  "${own[@]}" "${sargs[@]}" "${assets[@]}" \
  -I "$fw" \
  -J "$gen" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"})
printf '%q ' "${cmd[@]}" > "$out/aapt-command.txt"
"${cmd[@]}"
# aapt's javadoc is 80% of the 25 R.java files: drop it (javac 1-2 s faster)
find "$gen" -name R.java -print0 | xargs -0 perl -0pi -e 's#[ \t]*/\*\*.*?\*/\n##gs'
if [ -s "$out/removed-attrs.txt" ]; then   # put those attrs back into R (ids from the android-all jar)
  javap -constants -cp "$androidall" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1=\2/p' > "$out/android-attr-ids.txt"
  find "$gen" -name R.java -print0 | xargs -0 perl "$base/tools/r-fix.pl" "$out/removed-attrs.txt" "$out/android-attr-ids.txt"
fi
printf '%s\n' "${aars[@]}" > "$stamp"
echo "android-res: ${#aars[@]} AARs, $(( ${#sargs[@]} / 2 )) res dirs, R for ${#pkgs[@]} library packages"
