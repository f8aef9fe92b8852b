#!/usr/bin/env bash
# Unpacks the AAR dependencies and builds the app's resources with Debian's aapt.
#   scripts/android-res.sh <target dir> <framework-res.apk>
# Reads <target>/aars.txt and <target>/aars-test.txt (maven-dependency-plugin:build-classpath). Each AAR's
# classes go into target/classes (target/test-classes for test-only ones), as an APK holds them; its res/
# is merged by aapt into target/resources.ap_, with src/main/res first. The hand-written R.java stays the
# app's R (res/values/public.xml pins its ids); each library gets an R of its own names with the merged
# values, in target/generated-sources/r. Robolectric finds the APK through test_config.properties.
set -euo pipefail
target=$1 framework=$2
aars=$target/aar gen=$target/generated-sources/r sym=$target/r-symbols
rm -rf "$aars" "$gen" "$sym"
mkdir -p "$aars" "$gen" "$sym" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
unpack() { # <aar> <classes dir>
  local aar=$1 out=$2 dir
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # unzip exits 11 when a jar has no META-INF to leave out.
    unzip -qq -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects three newer forms found in these AARs.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1):$dir/R.txt")
  fi
}
IFS=: read -r -a main_aars < "$target/aars.txt" || true
for aar in "${main_aars[@]}"; do unpack "$aar" "$target/classes"; done
IFS=: read -r -a test_aars < "$target/aars-test.txt" || true
for aar in "${test_aars[@]}"; do
  [[ " ${main_aars[*]} " == *" $aar "* ]] || unpack "$aar" "$target/test-classes"
done

aapt package -f --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -F "$target/resources.ap_" -m -J "$sym" --output-text-symbols "$sym"

python3 - "$sym/R.txt" "$gen" "${packages[@]}" <<'PY'
import os, sys
merged = {}
for line in open(sys.argv[1]):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    merged[(rtype, name)] = (kind, value)
for spec in sys.argv[3:]:
    package, rtxt = spec.split(":", 1)
    if package == "com.pribevex.tuktuk": continue
    types = {}
    for line in open(rtxt):
        if not line.strip(): continue
        _, rtype, name, _v = line.rstrip("\n").split(" ", 3)
        # An R.txt may name a resource that its res/ no longer holds: it keeps its field, at 0.
        kind, value = merged.get((rtype, name), (_, "{ }" if _ == "int[]" else "0"))
        field = "int[] %s = %s;" % (name, value) if kind == "int[]" else "int %s = %s;" % (name, value)
        types.setdefault(rtype, []).append("    public static final " + field)
    out = os.path.join(sys.argv[2], *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("package %s;\npublic final class R {\n" % package)
        for rtype, fields in types.items():
            f.write("  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(fields)))
        f.write("}\n")
PY

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.pribevex.tuktuk
PROPS
