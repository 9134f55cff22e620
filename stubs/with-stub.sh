#!/usr/bin/env bash
# Runs a command (e.g. `mvn -B test`) with the stub API server of stubs/ started, then stops it.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
bash "$here/start.sh" >/dev/null
trap 'bash "$here/stop.sh"' EXIT
"$@"
