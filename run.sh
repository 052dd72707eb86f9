#!/usr/bin/env bash
# Builds the app and runs it under Robolectric against the API server stand-in (stubs/server).
#   ./run.sh test     build, start the server stand-in, run the tests
#   ./run.sh start    build, start the server stand-in, start the program as the launcher does
#   ./run.sh server   start the server stand-in alone, in the foreground
# STUB_PORT and BUILD_DIR (relative to this folder) change the port and the build folder.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${STUB_PORT:-18780}
OUT=${BUILD_DIR:-target}
MVN="mvn -B -Dstub.server.port=$PORT -Dstub.tls.port=$((PORT + 1)) -Dbuild.dir=$PWD/$OUT"
javac -nowarn -d $OUT/stub-server $(find stubs/server -name '*.java')
# the stand-in's TLS certificate for the app's https hosts; the app's JVM trusts it (surefire argLine)
[ -f $OUT/stub-tls.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
	-ext SAN=dns:api.game-portal.example,dns:sdk.game-portal.example -storetype PKCS12 \
	-keystore $OUT/stub-tls.p12 -storepass stub-tls -keypass stub-tls 2>/dev/null
if [ "${1:-test}" = server ]; then
	exec java -cp $OUT/stub-server ApiServer "$PORT" stubs/server/data $OUT/stub-tls.p12
fi
java -cp $OUT/stub-server ApiServer "$PORT" stubs/server/data $OUT/stub-tls.p12 > $OUT/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do
	(exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break
	sleep 0.2
done
case "${1:-test}" in
	test) $MVN test "${@:2}" ;;
	start) $MVN test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false ;;
	*) echo "usage: $0 [test|start|server]"; exit 2 ;;
esac
