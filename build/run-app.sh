#!/usr/bin/env bash
# Runs the app here: builds it, starts the server stand-in (stubs/) on a media folder and the app on
# Robolectric, which opens the settings dialog, types the stand-in's playlist URL and presses OK.
#   bash build/run-app.sh [MEDIA_FOLDER] [SECONDS]
# Without a folder, one is made with ffmpeg (a PNG and a short MP4). Needs root for port 443.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
run="$base/target/run"
seconds="${2:-120}"
mkdir -p "$run"
cd "$base"
mvn -B -q test-compile

media="${1:-$run/media}"
if [ -z "${1:-}" ] && [ ! -d "$media" ]; then
  mkdir -p "$media"
  ffmpeg -nostdin -loglevel error -y -f lavfi -i "color=c=orange:s=640x360" -frames:v 1 "$media/poster.png"
  ffmpeg -nostdin -loglevel error -y -f lavfi -i "testsrc=s=640x360:d=4" -pix_fmt yuv420p "$media/clip.mp4"
fi
media=$(cd "$media" && pwd)

# the report server's certificate, made now (no key is committed), and a trust store holding it
rm -f "$run/server.p12" "$run/trust.p12" "$run/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 2 -dname CN=signage-api.example \
  -ext SAN=dns:signage-api.example -keystore "$run/server.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias server -keystore "$run/server.p12" -storepass changeit -file "$run/server.crt"
keytool -importcert -alias server -file "$run/server.crt" -keystore "$run/trust.p12" -storetype PKCS12 \
  -storepass changeit -noprompt >/dev/null

port=8089
java -cp target/classes com.allalin.signage.standin.SignageServerStandIn "$media" "$port" "$run/server.p12" changeit &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1

# the test JVM already resolves names from target/test-classes/hosts: signage-api.example is this machine
mvn -B -q surefire:test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false \
  -Drunner.args="-Djavax.net.ssl.trustStore=$run/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
 -Dsignage.playlistUrl=http://127.0.0.1:$port/p/$(basename "$media")/items -Dsignage.seconds=$seconds \
 -Dsignage.screens=$base/target/screens" 2>&1 | grep --line-buffered -E '^(screen:|stand-in:|\[ERROR\])' || true
echo "screenshots: $base/target/screens"
