#!/usr/bin/env bash
# The XMPP server that SmackChat talks to: prosody from Debian's packages, c2s on port 5223 with
# STARTTLS required, virtual host chat.example, certificate taken from stubs/server/server.p12.
# Idempotent: installs prosody if missing, (re)writes its config and starts it unless it runs.
#
#   bash .ci/xmpp.sh                    install/configure/start
#   bash .ci/xmpp.sh register USER PWD  create (or re-password) USER@chat.example
#   bash .ci/xmpp.sh stop               stop the server this script started
#
# XMPP_DIR (default /tmp/xmpp-chat) holds config, key, certificate, data, log and pid file.
set -euo pipefail
repo="$(cd "$(dirname "$0")/.." && pwd)"
dir="${XMPP_DIR:-/tmp/xmpp-chat}"
cfg="$dir/prosody.cfg.lua"
host=chat.example
port=5223

running() { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }

case "${1:-start}" in
register)
    [ -f "$cfg" ] || bash "$0" start >&2
    exec prosodyctl --config "$cfg" register "${2:?user}" "$host" "${3:?password}" ;;
stop)
    if running; then
        pid="$(cat "$dir/prosody.pid")"; kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    fi
    exit 0 ;;
start) ;;
*) echo "usage: $0 [start|register USER PWD|stop]" >&2; exit 2 ;;
esac

if ! command -v prosody >/dev/null || ! dpkg -s lua-unbound >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends prosody lua-unbound
fi
command -v openssl >/dev/null || DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssl

# The code names host names, not addresses: point them at this machine.
for name in service.example chat.example; do
    grep -qwF "$name" /etc/hosts || echo "127.0.0.1 $name" >> /etc/hosts
done

mkdir -p "$dir/data"
p12="$repo/stubs/server/server.p12"
openssl pkcs12 -in "$p12" -passin pass:changeit -nocerts -nodes -out "$dir/server.key" 2>/dev/null
openssl pkcs12 -in "$p12" -passin pass:changeit -clcerts -nokeys -out "$dir/server.crt" 2>/dev/null
chmod 600 "$dir/server.key"

cat > "$cfg" <<EOF
-- Written by .ci/xmpp.sh; rewritten on every run.
run_as_root = true
prosody_user = "root"
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
plugin_paths = { "$repo/.ci/prosody" }
log = { info = "$dir/prosody.log" }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "posix", "offline_fetch" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
allow_registration = true

c2s_ports = { $port }
c2s_interfaces = { "127.0.0.1" }
c2s_direct_tls_ports = { }
c2s_require_encryption = true
certificates = "$dir"
ssl = { key = "$dir/server.key", certificate = "$dir/server.crt" }

VirtualHost "$host"
EOF

if running; then
    echo "prosody already running (pid $(cat "$dir/prosody.pid")), config in $cfg"
    exit 0
fi
setsid nohup prosody --config "$cfg" -F >> "$dir/prosody.out" 2>&1 < /dev/null &
for _ in $(seq 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
        echo "prosody listening on 127.0.0.1:$port for $host, config in $cfg"
        exit 0
    fi
    sleep 0.2
done
echo "prosody did not open port $port; see $dir/prosody.log and $dir/prosody.out" >&2
exit 1
