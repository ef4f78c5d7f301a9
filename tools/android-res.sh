#!/usr/bin/env bash
# Android resource/AAR step, run by Maven (exec-maven-plugin, phase generate-sources)
# right after maven-dependency-plugin (copy-dependencies) has copied every AAR to
#   target/aars/main/<groupPath>/<artifactId>/<version>/*.aar   (compile/runtime scope)
#   target/aars/test/<groupPath>/<artifactId>/<version>/*.aar   (test-only scope)
# It
#   0. unzips each AAR next to itself (<name>.aar -> <name>/);
#   1. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or
#      target/test-classes (test) -- the only way Maven gets AAR classes on a class path;
#   2. runs aapt (Debian package aapt 1:10.0.0) over src/main/res + every AAR's res/
#      -> target/generated-sources/aapt/**/R.java (app package + each library package
#         that has resources) and target/resources.ap_ (binary resources for Robolectric).
# usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=${1:?basedir}; TARGET=${2:?builddir}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
if ! command -v "$AAPT" >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs 'aapt' and $FW (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

GEN=$TARGET/generated-sources/aapt

unz() { # <zip> <dest dir>: unzip if present (fast), else the JDK's jar tool
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
mkdir -p "$GEN" "$TARGET/classes" "$TARGET/test-classes"

extract_classes() { # <aar dir> <dest dir>
  local d=$1 dest=$2 j
  [ -f "$d/.classes-extracted" ] && return 0
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unz "$j" "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  touch "$d/.classes-extracted"
}

# stale versions (a dependency version changed since the last build) would both be linked
stale=$(find "$TARGET/aars" -name '*.aar' -exec dirname {} \; | xargs -r -n1 dirname | sort | uniq -d)
if [ -n "$stale" ]; then
  echo "android-res.sh: more than one version of: $stale -- run: rm -rf $TARGET" >&2
  exit 1
fi

# 0. unzip AARs
while IFS= read -r aar; do
  d=${aar%.aar}
  if [ ! -f "$d/.unzipped" ] || [ "$aar" -nt "$d/.unzipped" ]; then
    rm -rf "$d"; mkdir -p "$d"; unz "$aar" "$d"
    # aapt2-era values that aapt 1 rejects:
    #  <id name="x"/>                        -> <item type="id" name="x"/>   ("Found tag id where item is expected")
    #  <attr format="float" name="android:x"/> in a styleable -> no format  ("Attribute android:x has already been defined")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      # a forward reference `@id/x` in a layout (material): aapt 1 wants the id declared there
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.unzipped"
  fi
done < <(find "$TARGET/aars" -name '*.aar')

res_args=(-S "$BASE/src/main/res")   # first -S wins: the app overrides libraries
cand=()
while IFS= read -r aar; do
  d=${aar%.aar}
  extract_classes "$d" "$TARGET/classes"
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && cand+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < <(find "$TARGET/aars/main" -name '*.aar' 2>/dev/null | sort)
while IFS= read -r aar; do
  extract_classes "${aar%.aar}" "$TARGET/test-classes"
done < <(find "$TARGET/aars/test" -name '*.aar' 2>/dev/null | sort)

# a library package gets an R class only if library bytecode or our sources refer to it
pkgs=()
for p in "${cand[@]}"; do
  if grep -rqlF --include='*.class' "${p//.//}/R\$" "$TARGET/classes" ||
     grep -rqsE "${p//./\\.}\.R\b" "$BASE/src"; then
    pkgs+=("$p")
  fi
done

pkgs+=("com.allalin.pdflibrary")   # the PDF module shares the app's resources (BaseColl reads its R.drawable.ic_close)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
[ -n "${ANDROID_RES_VERBOSE:-}" ] && set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FW" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
