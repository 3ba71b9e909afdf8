#!/usr/bin/env bash
# Compiles library + app resources with Debian's aapt2, links them into target/resources.ap_,
# generates the library R classes, unpacks the AARs' classes into target/classes, and checks
# that the app ids pinned in the tracked R.java are the ones aapt2 gave.
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied every AAR to target/aar-files/.
set -euo pipefail
cd "$(dirname "$0")"
APP_PKG=com.selmevan.phone
T=${1:-target}
B=$T/android
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
TRACKED_R=src/main/java/${APP_PKG//.//}/R.java
GEN=$T/generated-sources/android-r
ALL_R_PKG=$APP_PKG.res   # holds the one full copy of the resource table's R

command -v "$AAPT2" >/dev/null || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$B" "$GEN"; mkdir -p "$B/flat" "$GEN" "$T/classes"

# 1. Framework resources newer than Debian's API 29 framework-res.apk, at their real ids
#    (framework-extra.txt). A package named "android" gets package id 0x01 by itself.
mkdir -p "$B/fwx/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$B/fwx/AndroidManifest.xml"
awk 'BEGIN { print "<resources>" }
  /^#/ || NF < 3 { next }
  { t=$1; n=$2; id=$3
    if (t == "attr") print "  <attr name=\"" n "\" format=\"" $4 "\"/>"
    else if (t == "color") print "  <color name=\"" n "\">#FF000000</color>"
    else if (t == "dimen") print "  <dimen name=\"" n "\">0dp</dimen>"
    else if (t == "style") print "  <style name=\"" n "\"/>"
    else if (t == "string") print "  <string name=\"" n "\">x</string>"
    else if (t == "integer") print "  <integer name=\"" n "\">0</integer>"
    else if (t == "bool") print "  <bool name=\"" n "\">false</bool>"
    else if (t == "drawable") print "  <drawable name=\"" n "\">#00000000</drawable>"
    else if (t == "id") print "  <item type=\"id\" name=\"" n "\"/>"
    else { print "framework-extra.txt: unsupported type " t > "/dev/stderr"; exit 1 }
    print "  <public type=\"" t "\" name=\"" n "\" id=\"" id "\"/>" }
  END { print "</resources>" }' framework-extra.txt > "$B/fwx/res/values/values.xml"
"$AAPT2" compile --dir "$B/fwx/res" -o "$B/fwx.zip"
"$AAPT2" link -o "$B/fwx.apk" --manifest "$B/fwx/AndroidManifest.xml" "$B/fwx.zip"

# 2. Libraries: unpack, classes into target/classes, res compiled, package names collected.
compgen -G "$T/aar-files/*.aar" >/dev/null || { echo "no AARs in $T/aar-files: run it through Maven (mvn generate-sources)" >&2; exit 1; }
rm -rf "$T/aars"; mkdir -p "$T/aars"
for f in "$T"/aar-files/*.aar; do
  unzip -qo "$f" -d "$T/aars/$(basename "$f" .aar)"
done
pkgs=()
libs=()
for d in "$T"/aars/*/; do
  d=${d%/}; n=$(basename "$d")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 v10 predates <macro> (material >= 1.13 has them, all "?attr/..."): inline them.
    if grep -rqs '<macro ' "$d/res"; then
      grep -rhs '<macro ' "$d/res" > "$B/macros-$n.txt"
      find "$d/res" -name '*.xml' -exec env MACROS="$B/macros-$n.txt" perl -i -pe '
        BEGIN { open(M, "<", $ENV{MACROS}) or die; while (<M>) { $m{$1} = $2 if /<macro name="([^"]+)">(.*?)<\/macro>/ } }
        $_ = "" if /<macro /;
        s{\@macro/(\w+)}{exists $m{$1} ? $m{$1} : die "unknown macro $1"}ge;' {} +
    fi
    "$AAPT2" compile --dir "$d/res" -o "$B/flat/$n.zip"
    libs+=(-R "$B/flat/$n.zip")
  fi
  # a library needs an R class if it has symbols (R.txt non-empty)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
lib_pkgs=$(printf '%s\n' "${pkgs[@]}" | sort -u)

# 3. App resources.
"$AAPT2" compile --dir src/main/res -o "$B/app.zip"

# 4. Stable ids from the tracked R.java. R.java mangles '.' to '_', so map back to the real names
#    declared under src/main/res.
{
  grep -rhoE '(name="[^"]+"|@\+id/[A-Za-z0-9_.]+)' src/main/res | sed -E 's/^name="//; s/"$//; s#^@\+id/##'
  find src/main/res -type f | sed -E 's#.*/##; s/\..*$//'
} | sort -u | awk '{ m=$0; gsub(/[.:-]/, "_", m); print m, $0 }' > "$B/names.txt"
awk -v pkg="$APP_PKG" 'NR==FNR { real[$1]=$2; next }
  /static final class/ { type=$5 }
  /=0x/ { line=$0; sub(/.*static int[ ]+/, "", line); sub(/;.*/, "", line); split(line, kv, "=");
          n=kv[1]; gsub(/ /, "", n); id=kv[2]; gsub(/ /, "", id);
          if (!(n in real)) { print "R.java names " type "/" n " but src/main/res has no such resource" > "/dev/stderr"; bad=1 }
          print pkg ":" type "/" real[n] " = " id }
  END { exit bad }' "$B/names.txt" "$TRACKED_R" > "$B/stable-ids.txt"

# 5. Link. Libraries are overlays; the app comes last so it wins.
"$AAPT2" link -o "$T/resources.ap_" \
  -I "$FW" -I "$B/fwx.apk" \
  --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay \
  --stable-ids "$B/stable-ids.txt" \
  --java "$GEN" --custom-package "$ALL_R_PKG" \
  --output-text-symbols "$B/R.txt" \
  "${libs[@]}" -R "$B/app.zip"
# --custom-package: aapt2 writes its R to $ALL_R_PKG, never a second com.selmevan.phone.R
[ ! -e "$GEN/${APP_PKG//.//}/R.java" ] || { echo "aapt2 wrote a second $APP_PKG.R" >&2; exit 1; }

# Library R classes: --extra-packages would write the same full table into every library's R
# (26 copies, 1.3M lines, +16 s of javac/kotlinc). Instead keep the one full copy, with its
# inner classes made non-final, and give each library package an R whose inner classes extend
# it: the JVM resolves getstatic through superclasses, so the libraries' bytecode finds every
# field (and Kotlin/Java source can use e.g. com.google.android.material.R.attr.x as usual).
ALL_R="$GEN/${ALL_R_PKG//.//}/R.java"
sed -i 's/public static final class /public static class /' "$ALL_R"
inner=$(sed -n 's/^  public static class \([a-z]*\) {.*/\1/p' "$ALL_R")
for p in $lib_pkgs; do
  mkdir -p "$GEN/${p//.//}"
  {
    echo "package $p;"
    echo "public final class R {"
    echo "  private R() {}"
    for c in $inner; do echo "  public static final class $c extends $ALL_R_PKG.R.$c { private $c() {} }"; done
    echo "}"
  } > "$GEN/${p//.//}/R.java"
done

# 6. Every id the tracked R.java names must be what aapt2 gave, and (aapt2 v10 does not check
#    this) no two resource types may share a type id.
awk '$1 == "int" && $2 != "styleable" { t = substr($4, 1, 6)
       if ($2 in tid && tid[$2] != t) { print "type " $2 " has ids " tid[$2] " and " t > "/dev/stderr"; bad = 1 }
       if (t in owner && owner[t] != $2) { print "type id " t " used by " owner[t] " and " $2 > "/dev/stderr"; bad = 1 }
       tid[$2] = t; owner[t] = $2 }
     END { exit bad }' "$B/R.txt"
awk 'NR==FNR { if ($1=="int") got[$2 "/" $3]=$4; next }
  /static final class/ { type=$5 }
  /=0x/ { line=$0; sub(/.*static int[ ]+/, "", line); sub(/;.*/, "", line); split(line, kv, "=");
          n=kv[1]; gsub(/ /, "", n); id=tolower(kv[2]); gsub(/ /, "", id); k=type "/" n;
          if (got[k] != id) { print "id mismatch: R." type "." n " is " id " in R.java but " (k in got ? got[k] : "absent") " in the linked resources" > "/dev/stderr"; bad=1 } else ok++ }
  END { if (bad) exit 1; print "pinned ids verified: " ok }' "$B/R.txt" "$TRACKED_R"
