#!/bin/bash
# Unpacks each AAR (classes onto the class path, res into aapt) and makes R and the resources apk.
set -e
cd target
mkdir -p classes test-classes generated-sources/r
res=() pkgs=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=classes; [[ $aar == aars/androidx.test* ]] && out=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
