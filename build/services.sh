#!/usr/bin/env bash
# Runs the given command with the outside services up on this machine: the CUE server stand-in
# (stubs/server) on port 18765 and Debian's mosquitto MQTT broker on port 1883. Each is stopped by
# its pid when the command ends.
set -uo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
pids=()
stop() { for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null; done; }
trap stop EXIT

java "$base/stubs/server/CueServer.java" 18765 "$base/stubs/server" &
pids+=($!)

mosquitto -p 1883 >/dev/null 2>&1 &
pids+=($!)

for port in 18765 1883; do
  for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null && break
    sleep 0.5
  done
done

"$@"
