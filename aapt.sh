#!/usr/bin/env bash
# Run by the pom in generate-sources. Unpacks each AAR in target/aar (its classes go to
# target/classes), then has Debian's aapt make R for the app and every AAR package, and the
# resource package target/resources.ap_ (with the assets) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar
mkdir -p target/classes target/generated-sources/r
res=() packages=()
shopt -s nullglob
for aar in "$out"/*.aar; do
	dir="${aar%.aar}"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "../$(basename "$aar")")
	fi
	[ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets --auto-add-overlay --extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
