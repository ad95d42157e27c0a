#!/usr/bin/env bash
# Builds the native stand-ins (stubs/): each stubs/native/lib*.c becomes target/native/lib*.so
# with the machine's gcc and the JDK's JNI headers. libAJni-Adv.so is also installed at
# /data/so, where slam.syd.cjni.CjniAdvance loads it. Run by the Maven build.
set -euo pipefail
cd "$(dirname "$0")/../.."
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for src in stubs/native/lib*.c; do
  [ -e "$src" ] || continue
  out=target/native/$(basename "${src%.c}").so
  [ "$out" -nt "$src" ] || gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$src"
done
if [ -e target/native/libAJni-Adv.so ]; then
  mkdir -p /data/so && cp target/native/libAJni-Adv.so /data/so/.libAJni-Adv.so && mv /data/so/.libAJni-Adv.so /data/so/libAJni-Adv.so
fi
