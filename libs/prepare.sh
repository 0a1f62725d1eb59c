#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars, and React Native's AAR from its npm package:
# their classes go into one jar (target/android-libs.jar), their resources through aapt with the
# app's own, which gives R.java (target/generated-sources/r) and target/resources.ap_.
set -e
cd "$(dirname "$0")"
app=$(cd .. && pwd)/src/main
t=target
rn=$t/rn/react-native-0.70.15-release.aar
if [ ! -f $rn ]; then
    mkdir -p $t/rn
    (cd $t/rn && npm pack --silent react-native@0.70.15 >/dev/null \
        && tar xzf react-native-0.70.15.tgz package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar \
        && mv package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar . \
        && rm -rf package react-native-0.70.15.tgz)
fi
rm -rf $t/unpacked $t/classes $t/generated-sources/r
mkdir -p $t/unpacked $t/classes $t/generated-sources/r
res="" packages=""
for aar in $t/aars/*.aar $rn; do
    name=$(basename $aar .aar)
    dir=$t/unpacked/$name
    mkdir -p $dir
    (cd $dir && jar xf ../../../$aar)
    [ -f $dir/classes.jar ] && (cd $t/classes && jar xf ../unpacked/$name/classes.jar)
    if [ -d $dir/res ] && [ -n "$(ls $dir/res)" ]; then
        # Debian's framework-res is API 29: attributes of later APIs do not compile, and its aapt
        # takes ids only as items.
        find $dir/res -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' {} +
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
        packages="$packages${packages:+:}$package"
    fi
done
rm -rf $t/classes/META-INF
jar cf $t/android-libs.jar -C $t/classes .
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M $app/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
    --custom-package com.cytatra.playr --extra-packages "$packages" -S $app/res $res
