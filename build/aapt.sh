#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes where javac and surefire see them (target/classes), makes their res/ readable for
# aapt v1, and gives the app's res and theirs to one aapt run that writes R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r
res_args=()
pkgs=()
for aar in $T/aar/*.aar; do
	d=$T/aar-unpacked/$(basename "$aar" .aar)
	if [ ! -d "$d" ]; then
		unzip -q -o "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes
		done
		if [ -d "$d/res" ]; then
			find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
				-e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
				-e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
				-e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
			find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
		fi
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	# The old support library (GraphView's) repeats androidx core's attrs: only its classes are used.
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $pkg != android.support.* ]]; then
		res_args+=(-S "$d/res")
		pkgs+=("$pkg")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")"
