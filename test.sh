#!/usr/bin/env bash
# Builds the app and runs its tests, offline, in network namespace tvx-app (stubs/netns.sh; TVX_NS renames it,
# and the tests get it as -Dtvx.ns to start the peer stand-in in $TVX_NS-peer).
set -euo pipefail
cd "$(dirname "$0")"
# online: build, and resolve everything the offline run inside the namespace needs
mvn -q -B test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
bash stubs/netns.sh up
trap 'bash stubs/netns.sh down' EXIT
ip netns exec "${TVX_NS:-tvx}-app" mvn -o -B surefire:test -Dtvx.ns="${TVX_NS:-tvx}" "$@"
