#!/usr/bin/env bash
# Starts the program: builds the MIDlet, starts the stand-ins (IMPS server, carrier billing, both
# on 127.0.0.1) and opens the MIDlet's JAD in MicroEmulator. Closing the emulator stops them.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" unnamed.BillingServer &
BILLING=$!
java -cp "$CP" unnamed.ImpsServer 38004 stubs/imps-users.txt &
IMPS=$!
trap 'kill $BILLING $IMPS 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --appclasspath target/im-client-1.0.0.jar com.aldenex.Midlet --propertiesjad target/im-client.jad
