#!/usr/bin/env bash
# Puts the classes of the AARs that the tests need (androidx.test:monitor, which Robolectric brings)
# on the test class path.
set -euo pipefail
target="$1"
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
  [ -e "$aar" ] && [ ! -e "$target/aars/$(basename "$aar")" ] || continue
  dir="$target/test-aars/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/test-classes"
done
