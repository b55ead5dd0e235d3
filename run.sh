#!/usr/bin/env bash
# Starts the stub servers and the app: MainActivity under Robolectric, the Android host here.
# Prints the texts on the screen and saves the screen as target/screen.png.
set -eu
cd "$(dirname "$0")"
python3 stubs/servers/offers_server.py 8765 & offers=$!
python3 stubs/servers/privacy_server.py 8766 & privacy=$!
trap 'kill $offers $privacy' EXIT
mvn -B -ntp -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
