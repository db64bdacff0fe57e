#!/usr/bin/env bash
# Puts the support library AARs on the class path and makes R and the resource apk with aapt.
# Run by Maven in generate-sources after maven-dependency-plugin listed the AARs in target/.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
t=target
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
    name=$(basename "$aar" .aar)
    dir=$t/aars/$name
    out=$t/test-classes
    tr ':' '\n' < $t/aars-compile.txt | grep -qxF "$aar" && out=$t/classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $out = $t/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [[ " ${packages[*]-} " == *" $package "* ]] || packages+=("$package")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
