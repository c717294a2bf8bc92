#!/bin/bash
# Runs a command beside the device stand-in (devicesim.DeviceSim, which stands in for network
# switches) inside a network namespace made for this run; nothing is sent on the machine's own
# interfaces, and the namespaces are gone when the command ends.
#
#   stubs/netns-run.sh DEVICES_JSON COMMAND [ARG...]
#
# The command runs in a new network namespace with lo and d0 (10.99.0.1/24); d0's veth peer d1 sits
# in an inner namespace where the stand-in puts the devices' addresses (from DEVICES_JSON) on it.
# The command gets DEVICESIM_JSON (absolute path of DEVICES_JSON) and DEVICESIM_INTERFACE=d0.
# It has no way out of the namespace: a Maven command there must run offline (mvn -o).
# BUILD_DIR (default target) is the Maven build folder the stand-in is compiled into; its output
# goes to stubs/$BUILD_DIR/devicesim.log. Needs root, util-linux (unshare), iproute2 (ip) and
# iputils-arping (a device that moves announces its new address).
set -euo pipefail

root=$(cd "$(dirname "$0")/.." && pwd)
build_dir=${BUILD_DIR:-target}
java=${JAVA_HOME:+$JAVA_HOME/bin/}java

if [ "${1:-}" != "--inside" ]; then
  [ $# -ge 2 ] || { echo "usage: $0 DEVICES_JSON COMMAND [ARG...]" >&2; exit 2; }
  command -v ip >/dev/null || { apt-get update -qq && apt-get install -y -qq iproute2 >/dev/null; }
  command -v arping >/dev/null || { apt-get update -qq && apt-get install -y -qq iputils-arping >/dev/null; }
  json=$(realpath "$1"); shift
  # compile the stand-in and note its class path while Maven Central can still be reached
  (cd "$root" && mvn -q -B -ntp -Dbuild.dir="$build_dir" -pl stubs compile dependency:build-classpath \
    -Dmdep.outputFile="$root/stubs/$build_dir/devicesim.classpath")
  exec unshare --net --mount --propagation private -- "$0" --inside "$json" "$@"
fi

shift
json=$1; shift
log=$root/stubs/$build_dir/devicesim.log
classpath=$root/stubs/$build_dir/classes:$(cat "$root/stubs/$build_dir/devicesim.classpath")

ip link set lo up
mkdir -p /run/netns
mount -t tmpfs devsim /run/netns
ip netns add devsim
ip link add d0 type veth peer name d1 netns devsim
ip addr add 10.99.0.1/24 brd + dev d0
ip link set d0 up
ip -n devsim link set lo up
ip -n devsim link set d1 up
# a device that moves drops its old address; the other devices' addresses on d1 stay
ip netns exec devsim sysctl -qw net.ipv4.conf.d1.promote_secondaries=1

ip netns exec devsim "$java" -Ddevicesim.interface=d1 ${DEVICESIM_OPTS:-} -cp "$classpath" \
  devicesim.DeviceSim "$json" >"$log" 2>&1 &
sim=$!
trap 'kill $sim 2>/dev/null || true; wait $sim 2>/dev/null || true' EXIT
for _ in $(seq 120); do
  grep -q "devicesim ready" "$log" && break
  kill -0 $sim 2>/dev/null || break
  sleep 0.5
done
grep -q "devicesim ready" "$log" || { echo "device stand-in did not start:" >&2; cat "$log" >&2; exit 1; }

export DEVICESIM_JSON=$json DEVICESIM_INTERFACE=d0
set +e
"$@"
rc=$?
exit $rc
