#!/usr/bin/env bash
# Build step (generate-sources, run by Maven from the project root). Unpacks the AndroidX AARs that
# Maven listed, their classes into target/classes (test ones into target/test-classes); makes their
# resources readable by Debian's aapt (v1, API 29); packages them with the app's into
# target/resources.ap_; writes the app's R, an R for each library package, and Robolectric's
# test config.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
APP=org.raltero.settings.rodin
T=$PWD/target
R=$T/generated-sources/r
rm -rf "$T/aar" "$R"
mkdir -p "$T/aar" "$T/merged" "$R" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
unpack() { # $1: list of AARs (path:path:…), $2: where their classes go
  local aar d
  for aar in $(tr ':' ' ' < "$1"); do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  done
}
unpack "$T/aars-main.txt" "$T/classes"
unpack "$T/aars-test.txt" "$T/test-classes"

# aapt v1 knows API 29: drop the folders for later APIs and rewrite what it cannot read.
find "$T/aar" -path '*/res/*' -maxdepth 3 -type d -name '*-v3[0-9]' -prune -exec rm -rf {} +
macros=$(find "$T/aar" -path '*/res/values*/*.xml' -exec perl -0ne \
  'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' {} +)
export MACROS=$macros
find "$T/aar" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
  s/<macro name="[^"]+">[^<]*<\/macro>//g;
  1 while s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id name=/<item type="id" name=/g;
  s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
  s/<attr format="[^"]*" (name="android:)/<attr $1/g;
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
  s/\s*android:lStar="[^"]*"//g;
  s/<attr name="android:lStar"\s*\/>//g;
  s/"\@id\//"\@+id\//g if $ARGV =~ m{/res/layout};
'

# Robolectric reads the manifest that aapt packages: the app's, merged with the activities that the
# test libraries declare (ui-test-manifest's ComponentActivity, which createComposeRule starts).
for aar in $(tr ':' ' ' < "$T/aars-test.txt"); do
  perl -0ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b.*?<\/activity>)/gs' \
    "$T/aar/$(basename "$aar" .aar)/AndroidManifest.xml"
done > "$T/test-activities.xml"
perl -0pe 'BEGIN { local $/; open F, "<", shift; $a = <F> } s{(\s*</application>)}{\n$a$1}' \
  "$T/test-activities.xml" src/main/AndroidManifest.xml > "$T/merged/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$T/merged/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$R"

# Library code reads its ids from its own package's R: each library R's classes extend the app's,
# whose ids are the table's, so the app's R must not be final.
appR=$R/${APP//.//}/R.java
sed -i 's/public final class R/public class R/; s/public static final class/public static class/' "$appR"
for txt in "$T"/aar/*/R.txt; do
  pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$(dirname "$txt")/AndroidManifest.xml")
  out=$R/${pkg//.//}/R.java
  [ "$pkg" = "$APP" ] || [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $(cut -d' ' -f2 "$txt" | sort -u); do
      grep -q "public static class $type " "$appR" &&
        echo "  public static final class $type extends $APP.R.$type {}"
    done
    echo "}"
  } > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/merged/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
PROPS
