#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class path (target/classes),
# links the app's and the libraries' resources with Debian's aapt 1 into target/resources.ap_ and
# writes R for the app and for each library. Usage: aapt.sh TARGET_DIR GEN_DIR
set -euo pipefail
target=$1 gen=$2
base=$(cd "$target/.." && pwd)
aars=$target/aars res_args=() libs=()
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes"

IFS=: read -ra files < "$target/aars.txt" || true
for aar in "${files[@]}"; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 cannot read a few forms that newer AARs use: rewrite them on the unpacked copy.
    rm -rf "$dir"/res/*-v31
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    libs+=("$dir")
  fi
done
rm -rf "$target/classes/META-INF"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"

# The library classes read their own R: each nested class extends the app's, whose fields it inherits.
app_r=$gen/sam/screenlighter/R.java
sed -i 's/public static final class/public static class/' "$app_r"
for dir in "${libs[@]}"; do
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = sam.screenlighter ] && continue
  out=$gen/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $(awk '{print $2}' "$dir/R.txt" | sort -u); do
      echo "  public static class $type extends sam.screenlighter.R.$type {}"
    done
    echo "}"
  } > "$out"
done
