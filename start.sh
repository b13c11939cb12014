#!/usr/bin/env bash
# Starts the program: MainActivity under Robolectric, its host, in network namespace $TVX_NS-app (output in
# target/app.log), and the stand-in for the other device (stubs/peer/Peer.java) in $TVX_NS-peer, in the
# foreground, reading its commands from the terminal (stubs/netns.sh; TVX_NS defaults to tvx).
# Ctrl-C or the given number of seconds stops both and takes the namespaces down.
# Usage: bash start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")"
ns=${TVX_NS:-tvx}
# online: build, and resolve everything the offline run inside the namespace needs
mvn -q -B test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
bash stubs/netns.sh up
setsid ip netns exec "$ns-app" mvn -o -q -B surefire:test -Dtest=AppLauncher -Dlauncher.seconds="${1:-31536000}" >target/app.log 2>&1 &
app=$!
trap 'kill -- -$app 2>/dev/null || true; wait $app || true; bash stubs/netns.sh down' EXIT
until grep -q '^TelroVex: server listening' target/app.log 2>/dev/null || ! kill -0 $app 2>/dev/null; do sleep 1; done
grep '^TelroVex:' target/app.log || true
echo "app: running in $ns-app, its log in target/app.log; peer: type help"
timeout --foreground "${1:-31536000}" ip netns exec "$ns-peer" java stubs/peer/Peer.java --dir target/peer-files || true
