#!/bin/sh
# Starts the stand-in for the Toad board (ToadStandIn.java): socat makes a raw pseudo-terminal pair, the program talks
# to /tmp/toad-port (set the comm port, parameter 15302, to it) and the stand-in answers on /tmp/toad-board through
# the board simulator. Run from the project folder after `mvn -q -o package -DskipTests`; Ctrl-C stops both.
cd "$(dirname "$0")/.." || exit 1
socat pty,raw,echo=0,link=/tmp/toad-port pty,raw,echo=0,link=/tmp/toad-board &
SOCAT=$!
trap 'kill $SOCAT 2>/dev/null' EXIT INT TERM
while [ ! -e /tmp/toad-board ] || [ ! -e /tmp/toad-port ]; do sleep 0.1; done
java -cp target/obladex.jar stubs/ToadStandIn.java /tmp/toad-board
