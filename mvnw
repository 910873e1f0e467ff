#!/bin/sh
# Runs Maven for this project: installs Debian's aapt and android-framework-res when they are
# missing, compiles the build's Maven extension (.mvn/ext) when it changed, then runs mvn "$@".
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
index=.mvn/ext/classes/META-INF/sisu/javax.inject.Named
if [ ! "$index" -nt .mvn/ext/AarExtension.java ]; then
    javac --release 11 -d .mvn/ext/classes -cp '/usr/share/maven/lib/*' .mvn/ext/AarExtension.java
    mkdir -p "$(dirname "$index")" && echo sns.build.AarExtension > "$index"
fi
exec mvn "$@"
