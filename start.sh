#!/usr/bin/env bash
# Starts the program: MainActivity under Robolectric, its host, in network namespace tvx-app
# (stubs/netns.sh), until Ctrl-C or the given number of seconds.
# Usage: bash start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")"
# online: build, and resolve everything the offline run inside the namespace needs
mvn -q -B test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
bash stubs/netns.sh up
trap 'bash stubs/netns.sh down' EXIT
ip netns exec "${TVX_NS:-tvx}-app" mvn -o -q -B surefire:test -Dtest=AppLauncher -Dlauncher.seconds="${1:-31536000}"
