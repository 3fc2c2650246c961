#!/bin/sh
# Run by Maven first: the gobind glue, target/lib/libgojni.so, the Java in target/gobind/java.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/gobind" && mkdir -p "$T/lib" "$T/mod" && cp go.mod go.sum "$T/mod"
export GOFLAGS="-modfile=$T/mod/go.mod -mod=mod"
go run golang.org/x/mobile/cmd/gobind -lang=go,java -outdir="$T/gobind" ./src/main/go
for f in "$T"/gobind/src/gobind/*_android.[cg]*; do mv "$f" "${f%_android.*}_glue.${f##*.}"; done
cp -r src/main/java/. "$T/gobind/java"
ar rc "$T/lib/liblog.a"
J=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
CGO_CFLAGS="-D__GOBIND_ANDROID__ -I$PWD/stubs -I$J/include -I$J/include/linux -Wno-incompatible-pointer-types" \
	CGO_LDFLAGS="-L$T/lib" go build -buildmode=c-shared -o "$T/lib/libgojni.so" "$T/gobind/src/gobind"
