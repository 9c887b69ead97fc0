#!/bin/sh
# Starts the stand-ins (StubServer.kt) and the launcher pointed at them, under Xvfb when there is
# no display. Extra arguments go to the launcher, e.g. stubs/run.sh --play tankx
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
classpath="target/classes:target/test-classes:$(cat target/classpath.txt)"
log=target/stubs.log
java -cp "$classpath" stubs.StubServerKt > "$log" 2>&1 &
stubs=$!
trap 'kill $stubs 2>/dev/null; [ -n "$xvfb" ] && kill $xvfb 2>/dev/null' EXIT INT TERM
while ! grep -q "listening on" "$log"; do sleep 0.2; kill -0 $stubs || { cat "$log"; exit 1; }; done
origin=$(sed -n 's/^stubs listening on //p' "$log")
echo "stand-ins at $origin (change a status: curl -X POST '$origin/stub/status?product=tankx&state=MAINTENANCE')"
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1280x800x24 >/dev/null 2>&1 &
  xvfb=$!
  export DISPLAY=:99
  sleep 1
fi
export BROWSER="$PWD/stubs/browser.sh"
java -Dgardeto.launcher.endpoint="$origin" -cp "$classpath" com.gardeto.launcher.MainKt "$@"
