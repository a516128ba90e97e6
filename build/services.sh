#!/usr/bin/env bash
# Runs the given command with the outside services up on this machine: the CUE server stand-in
# (stubs/server) on port 18765. Each is stopped by its pid when the command ends.
set -uo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
pids=()
stop() { for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null; done; }
trap stop EXIT

java "$base/stubs/server/CueServer.java" 18765 "$base/stubs/server" &
pids+=($!)

for _ in $(seq 1 60); do
  (exec 3<>/dev/tcp/localhost/18765) 2>/dev/null && break
  sleep 0.5
done

"$@"
