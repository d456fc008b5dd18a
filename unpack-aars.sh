#!/usr/bin/env bash
# Run by the build (pom.xml, phase generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars/<scope>/, puts their classes on the class path of their scope, and makes R and the resources
# apk with aapt. $1: the framework-res.apk to link against.
set -e
cd target
res=()
for scope in compile test; do
  [ -d aars/$scope ] || continue
  if [ $scope = compile ]; then out=classes; else out=test-classes; fi
  mkdir -p $out
  for aar in aars/$scope/*.aar; do
    dir=aar/$(basename $aar .aar)
    mkdir -p $dir
    (cd $dir && jar xf ../../$aar)
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      if [ -f $jar ]; then (cd $out && jar xf ../$jar); fi
    done
    if [ $scope = compile ] && [ -d $dir/res ]; then res+=(-S $dir/res); fi
  done
done
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$1" -S ../src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:com.google.android.gms \
  -J generated-sources/aapt -F resources.ap_
