#!/usr/bin/env bash
# Runs the app as a device would, under Robolectric: ./start.sh [STEP ...] (or steps on standard input, one a line).
# Steps: click ID|TEXT, type ID|HINT TEXT, scroll ID|TEXT, back, menu ID, idle [TEXT], png FILE, open FILE [MIME], link URL, push KEY=VALUE ..., tap-notification (see src/test/java/start/AppStart.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false ${JAVA_OPTS:-} -cp "target/test-classes:target/classes:$(cat target/test.cp)" start.AppStart "$@"
