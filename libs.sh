#!/usr/bin/env bash
# Fetches libs.txt's libraries, each alone, into target/classes (test ones into target/test-classes),
# then runs aapt over their res/ for the R classes and target/res.apk that Robolectric reads.
set -eu
L=target/libs
[ -f $L/done ] && exit 0
rm -rf $L target/gen && mkdir -p $L/res $L/aar target/gen
x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
for kind in m t; do
  awk -v k=$kind -v x="$x" '!/^#/ && NF { t = $1 == "t"; if (t) $1 = ""; $0 = $0; if (t != (k == "t")) next
    for (i = 4; i <= NF; i++) printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>%s</dependency>\n", $1, $i, $2, $3, x }' <(while read -r line; do eval "echo $line"; done < libs.txt) > $L/deps
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>$(cat $L/deps)</dependencies></project>" > $L/pom.xml
  mvn -q -B -f $L/pom.xml dependency:copy-dependencies -DoutputDirectory=$kind
  out=target/classes; [ $kind = t ] && out=target/test-classes
  for f in $L/$kind/*; do
    n=$(basename $f)
    if [[ $n == *.aar ]]; then
      unzip -qo $f -d $L/aar/$n
      [ -f $L/aar/$n/classes.jar ] && unzip -qo $L/aar/$n/classes.jar -d $out
      [ -d $L/aar/$n/res ] && mv $L/aar/$n/res $L/res/$n && grep -o 'package="[^"]*"' $L/aar/$n/AndroidManifest.xml | cut -d'"' -f2 >> $L/packages
    else
      unzip -qo $f -d $out
    fi
  done
done
find target -name module-info.class -delete
find $L/res -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
# Debian's aapt (API 29) lacks the camera and microphone service types; R needs none of them.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $L/AndroidManifest.xml
aapt package -f -m -M $L/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $(for d in $L/res/*; do echo -S $d; done) --auto-add-overlay \
  --extra-packages $(sort -u $L/packages | paste -sd:) -J target/gen -F target/res.apk
javac -nowarn -d target/classes $(find target/gen -name R.java)
touch $L/done
