#!/bin/bash
# Builds when needed, starts the stand-in API server of stubs/ on 127.0.0.1, then opens the MIDlet
# in MicroEmulator's window. The JVM's HTTP proxy points every address of the app at that server.
cd "$(dirname "$0")"
PORT=${PORT:-8765}
if [ ! -f target/client.jar ] || [ -n "$(find pom.xml src stubs -newer target/client.jar | head -1)" ]; then
  mvn -q -DskipTests package || exit 1
fi
CP="target/client-stubs.jar:$(cat target/host.classpath)"
java -cp "$CP" stubserver.ApiServer "$PORT" stubs &
SERVER=$!
trap 'kill $SERVER' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.2; done
# The MIDlet jar stands on the classpath beside the phone's stand-ins, whose media classes it shares;
# its manifest goes in as the descriptor, so that the MIDlet starts at once.
(cd target && jar xf client.jar META-INF/MANIFEST.MF)
java -Dfile.encoding=ISO-8859-1 -Dmicroedition.media.version=1.1 \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/client.jar:$CP" org.microemu.app.Main \
  --propertiesjad target/META-INF/MANIFEST.MF --usesystemclassloader ru.lormemex.Root
