#!/usr/bin/env bash
# Starts the app in its host: the outside services up, the launcher activity under Robolectric.
# It prints what the screen shows and saves screenshots under target/. With a trigger symbol as
# the argument, it then plays the engine hearing that trigger and shows the screen again.
cd "$(dirname "$0")/.." || exit 1
exec bash build/services.sh mvn -q -B test -Dtest=StartRunner -Dcue.trigger="${1:-}"
