#!/usr/bin/env bash
# Network setup for running the app beside the peer stand-in on one machine (not part of the app).
# Two network namespaces joined by a veth pair: the app in $TVX_NS-app (192.168.77.1), the peer in
# $TVX_NS-peer (192.168.77.2); TVX_NS defaults to "tvx". The /30 leaves the app's discovery sweep nothing
# to reach but the peer, and neither namespace has a route off this machine.
# Usage: netns.sh up | down
set -eu
ns=${TVX_NS:-tvx}
case "${1:-}" in
  up)
    "$0" down
    ip netns add "$ns-app"
    ip netns add "$ns-peer"
    ip link add "$ns-va" type veth peer name "$ns-vp"
    ip link set "$ns-va" netns "$ns-app"
    ip link set "$ns-vp" netns "$ns-peer"
    ip -n "$ns-app" addr add 192.168.77.1/30 dev "$ns-va"
    ip -n "$ns-peer" addr add 192.168.77.2/30 dev "$ns-vp"
    for n in "$ns-app" "$ns-peer"; do
      ip -n "$n" link set lo up
    done
    ip -n "$ns-app" link set "$ns-va" up
    ip -n "$ns-peer" link set "$ns-vp" up
    # The test tab's fixed addresses (its incoming message's sender, its test devices) stand on the peer's side
    # too, so whatever the app sends them stays on this machine.
    for a in 192.168.0.126 192.168.100.100; do
      ip -n "$ns-peer" addr add "$a/32" dev "$ns-vp"
      ip -n "$ns-app" route add "$a/32" via 192.168.77.2
    done
    ;;
  down)
    ip netns del "$ns-app" 2>/dev/null || true
    ip netns del "$ns-peer" 2>/dev/null || true
    ;;
  *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
