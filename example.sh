#!/usr/bin/env bash
# Runs the example (example/qualetec/example/UnityExample.java) under Robolectric:
#   bash example.sh universal|mobile native|vlc [VLC_OPTIONS] STEP...
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/example.classpath)" \
    qualetec.example.UnityExample "$@"
