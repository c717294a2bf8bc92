#!/bin/sh
# Builds the native stand-ins (see the .c files) into <classes>/<JNA resource prefix>/, where JNA
# finds them on the class path: the tests, the suite's jar and the Persistence tool need no library path.
# Usage: build.sh <source dir> <classes dir>
set -e
case "$(uname -m)" in
  x86_64|amd64) prefix=linux-x86-64 ;;
  aarch64|arm64) prefix=linux-aarch64 ;;
  *) prefix="linux-$(uname -m)" ;;
esac
out="$2/$prefix"
mkdir -p "$out"
gcc -shared -fPIC -o "$out/libdecod.so" "$1/decod.c"
gcc -shared -fPIC -o "$out/liblspmgmtclean.so" "$1/persistence.c"
gcc -shared -fPIC -o "$out/liblspmgmtinit.so" "$1/persistence.c"
