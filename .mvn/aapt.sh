#!/bin/sh
# Makes the R classes of the app and of each aar that the build unpacked under target/aar, and the
# resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
gen=target/generated-sources/r
rm -rf $gen && mkdir -p $gen
res= packages=
for aar in target/aar/*; do
    if [ -d $aar/res ]; then
        # Debian's aapt 1 knows neither <id name=...> nor android:lStar: rewrite and drop them.
        find $aar/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
        res="$res -S $aar/res"
    fi
    if [ -s $aar/R.txt ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.apk \
    $res --extra-packages "${packages#:}"
javac -nowarn -d target/classes $(find $gen -name '*.java')
