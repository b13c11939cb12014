#!/usr/bin/env bash
# Network setup for running the app beside the peer stand-in on one machine (not part of the app).
# Two network namespaces joined by a veth pair: the app in tvx-app (192.168.77.1), the peer in tvx-peer
# (192.168.77.2). The /30 leaves the app's discovery sweep nothing to reach but the peer, and neither
# namespace has a route off this machine.
# Usage: netns.sh up | down
set -eu
case "${1:-}" in
  up)
    "$0" down
    ip netns add tvx-app
    ip netns add tvx-peer
    ip link add vapp type veth peer name vpeer
    ip link set vapp netns tvx-app
    ip link set vpeer netns tvx-peer
    ip -n tvx-app addr add 192.168.77.1/30 dev vapp
    ip -n tvx-peer addr add 192.168.77.2/30 dev vpeer
    for ns in tvx-app tvx-peer; do ip -n $ns link set lo up; done
    ip -n tvx-app link set vapp up
    ip -n tvx-peer link set vpeer up
    ;;
  down)
    ip netns del tvx-app 2>/dev/null || true
    ip netns del tvx-peer 2>/dev/null || true
    ;;
  *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
