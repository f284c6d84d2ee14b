#!/usr/bin/env bash
# Run by Maven (generate-sources): bash build/android.sh <local repository> offline=<true|false>
# Fetches each artifact of build/android-artifacts.txt alone (Maven can't resolve them transitively),
# unpacks their classes into target/classes (test-only ones into target/test-classes), makes R with
# aapt from src/main/res and the AARs' res, and writes Robolectric's test_config.properties.
set -euo pipefail
repo=$1; offline=${2#offline=}
root=$PWD; t=$root/target; list=build/android-artifacts.txt
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar"

path() { IFS=: read -r g a v p _ <<< "$1"; echo "$repo/${g//.//}/$a/$v/$a-$v.$p"; }

missing=$(grep -v '^#' $list | while read -r l; do [ -f "$(path "$l")" ] || echo "$l"; done)
if [ -n "$missing" ]; then
  deps=$(while IFS=: read -r g a v p _; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done <<< "$missing")
  cat > "$t/fetch-pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>
EOF
  opts=(-q -B -Dmaven.repo.local="$repo"); [ "$offline" = true ] && opts+=(-o)
  mvn "${opts[@]}" -f "$t/fetch-pom.xml" dependency:resolve
fi

res=(); pkgs=(); skip=('META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA')
while read -r l; do
  f=$(path "$l"); IFS=: read -r g a v p scope <<< "$l"
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  if [ "$p" = jar ]; then unzip -qo "$f" -d "$dest" -x "${skip[@]}"; continue; fi
  x=$t/aar/$g.$a; rm -rf "$x"; unzip -qo "$f" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x "${skip[@]}"
  done
  [ "$scope" = test ] && continue
  if [ -d "$x/res" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31, newer than its framework).
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$x/res")
  fi
  [ -s "$x/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
done < <(grep -v '^#' $list)

rm -rf "$t/r"; mkdir -p "$t/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example
EOF
