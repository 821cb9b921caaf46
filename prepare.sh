#!/bin/sh
# Installs Capacitor's Android library, unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, res/ for aapt) and packages the resources with aapt into target/app.apk for Robolectric.
set -e
npm install --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf assets && mkdir -p classes gen assets && cp ../src/main/assets/* ../$cap/assets/* assets
res="-S ../src/main/res -S ../$cap/res" pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d classes
  [ -d $dir/res ] && res="$res -S $dir/res" && find $dir/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  [ -s $dir/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f -m -M ../src/main/AndroidManifest.xml $res --auto-add-overlay -A assets -F app.apk -J gen \
  -I android-all-14-robolectric-10818077.jar --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
