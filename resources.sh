#!/usr/bin/env bash
# Run by Maven at generate-sources, once the AARs are copied into target/aar: unpacks them, puts
# their classes on the class path (target/classes), compiles the app's, Capacitor's and their res
# with the assets into target/resources.apk, which Robolectric reads, and writes R for each
# library package. The app's own R is the committed one.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/assets $T/generated-sources/r
mkdir -p $T/assets $T/generated-sources/r $T/classes
cp -r src/main/assets/. $CAP/assets/. $T/assets/
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for file in $T/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
    [ -d "$aar/res" ] || continue
    # aapt reads <id name="x"/> only in its long form.
    find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$aar/res")
    packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
    -I $T/android-all-14.jar -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.apk
rm $T/generated-sources/r/com/renmerex/app/R.java
