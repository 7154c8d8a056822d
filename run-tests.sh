#!/usr/bin/env bash
# Installs and starts what the tests need, then builds the library and runs its tests.
# - openssl: the tests start its OCSP responder themselves, on a free loopback port.
# - chronyd: serves NTP on 127.0.0.1:123; -x leaves the host clock alone.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
command -v openssl >/dev/null || missing+=(openssl)
command -v chronyd >/dev/null || missing+=(chrony)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

chrony_dir=/tmp/flex-esign-chrony
if ! pgrep -f "chronyd -x -f $chrony_dir/chrony.conf" >/dev/null; then
    mkdir -p "$chrony_dir"
    rm -f "$chrony_dir/chronyd.pid"
    cat > "$chrony_dir/chrony.conf" <<CONF
local stratum 10
allow 127.0.0.1
bindaddress 127.0.0.1
cmdport 0
pidfile $chrony_dir/chronyd.pid
CONF
    chronyd -x -f "$chrony_dir/chrony.conf"
fi

mvn -B package
