#!/usr/bin/env bash
# Starts RenlaDex Studio on this machine against the stand-ins in stubs/ and a local Mosquitto broker.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile
API_PORT=${API_PORT:-16016}
MQTT_PORT=${MQTT_PORT:-1883}
pgrep -f "mosquitto -p $MQTT_PORT" >/dev/null || mosquitto -p "$MQTT_PORT" -d
stubs/bin/renladex-api "$API_PORT" &
trap 'kill $! 2>/dev/null' EXIT
export RENLADEX_API_URL="http://127.0.0.1:$API_PORT/api"
export RENLADEX_OVERLAY_URL="http://127.0.0.1:$API_PORT"
export RENLADEX_MQTT_URL="tcp://127.0.0.1:$MQTT_PORT"
export PATH="$PWD/stubs/bin:$PATH"
java -cp "target/classes:$(cat target/test-classpath.txt)" com.renladex.studio.MainKt
