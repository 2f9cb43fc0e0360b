# Run by Maven: links the resources by Debian's aapt (R classes, target/resources.ap_), unpacks the AARs' classes.
set -e
cd target && rm -rf aar-x aar-classes gen && mkdir aar-x aar-classes gen
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename $a .aar) && unzip -qo $a -d $d && unzip -qo $d/classes.jar -d aar-classes
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
sed -i 's/<id name=/<item type="id" name=/' aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d aar-classes $(find gen -name R.java)
