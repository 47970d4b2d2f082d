#!/usr/bin/env bash
# Maven puts no AAR on a class path: unzip each AAR that copy-dependencies left in target/aars,
# put its classes beside the app's (androidx.test ones beside the tests'), link every res/ with
# the app's own through Debian's aapt into R and target/resources.ap_, and tell Robolectric where
# the manifest and the linked resources are.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=''; pkgs=''
for a in $t/aars/*.aar; do
  name=$(basename $a .aar); d=$t/aar/$name
  unzip -qo $a -d $d
  case $name in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  # androidx.core's attrs clash with support-compat's; the test AARs bring no app resources.
  case $name in androidx.core.*|androidx.test.*) continue ;; esac
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  if [ -s $d/R.txt ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f --auto-add-overlay --no-version-vectors -m -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res -I "$1" \
  --extra-packages com.belvonex.screenrecorder$pkgs -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belvonex.screen.recorder\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
