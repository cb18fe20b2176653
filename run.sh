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
# The system class loader, as in the tests: MicroEmulator's own MIDlet loader swaps in a timer that
# never runs a task scheduled from a running task (the poll reschedules itself that way).
java -cp "$CP" org.microemu.app.Main --appclassloader system com.aldenex.Midlet --propertiesjad target/im-client.jad
