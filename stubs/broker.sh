#!/usr/bin/env bash
# Local RabbitMQ broker (TLS + client certs, SASL EXTERNAL) and a throwaway PKI for the portal
# stand-in (stubs/portal): test and local runs only. Needs Debian's rabbitmq-server and openssl.
# Usage: stubs/broker.sh [stop]   env: PKI_DIR (default $PWD/target/pki), RABBIT_DIR (/tmp/stub-rabbitmq)
set -euo pipefail
export HOME=${HOME:-/root}   # Erlang keeps its cookie there
PKI=${PKI_DIR:-$PWD/target/pki} RB=${RABBIT_DIR:-/tmp/stub-rabbitmq} BIN=/usr/lib/rabbitmq/bin
export RABBITMQ_NODENAME=stub@localhost RABBITMQ_CONF_ENV_FILE=$RB/env RABBITMQ_PID_FILE=$RB/pid \
  RABBITMQ_CONFIG_FILE=$RB/rabbitmq.conf RABBITMQ_ADVANCED_CONFIG_FILE=$RB/advanced.config \
  RABBITMQ_ENABLED_PLUGINS_FILE=$RB/enabled_plugins RABBITMQ_MNESIA_BASE=$RB/mnesia RABBITMQ_LOG_BASE=$RB/log \
  ERL_EPMD_ADDRESS=127.0.0.1 RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="+S 2:2 +A 4 +P 65536 -kernel inet_dist_use_interface {127,0,0,1}"
command -v openssl >/dev/null && [ -x $BIN/rabbitmq-server ] || { echo "broker.sh: apt-get install -y rabbitmq-server openssl" >&2; exit 1; }
up() { $BIN/rabbitmq-diagnostics -q ping >/dev/null 2>&1; }
stop() { $BIN/rabbitmqctl -q stop "$RB/pid" >/dev/null 2>&1; }
if [ "${1:-}" = stop ]; then up && stop; exit 0; fi

mkdir -p "$PKI" "$RB"; PKI=$(cd "$PKI" && pwd); cd "$PKI"
fresh=
if [ ! -s server.p12 ]; then fresh=1  # CA, server cert (broker TLS + portal HTTPS), extension file for client certs
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stub-ca -keyout ca.key -out ca.crt 2>/dev/null
  printf 'basicConstraints=CA:FALSE\nsubjectAltName=DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n' >server.ext
  printf 'basicConstraints=CA:FALSE\nextendedKeyUsage=clientAuth\n' >client.ext
  openssl req -new -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server.key 2>/dev/null |
    openssl x509 -req -CA ca.crt -CAkey ca.key -set_serial 0x$(openssl rand -hex 8) -days 3650 -extfile server.ext -out server.crt 2>/dev/null
  openssl pkcs12 -export -inkey server.key -in server.crt -certfile ca.crt -passout pass:portal -out server.p12
fi

if up; then   # already running: keep it if it serves this very PKI, else restart it on this one
  [ -z "$fresh" ] && [ "$(cat "$RB/pki" 2>/dev/null)" = "$PKI" ] && { echo "broker already up (pki $PKI)"; exit 0; }
  stop
fi
rm -rf "$RB/mnesia" "$RB/log"; : >"$RB/env"; echo "$PKI" >"$RB/pki"
echo '[rabbitmq_auth_mechanism_ssl,rabbitmq_management].' >"$RB/enabled_plugins"
cat >"$RB/rabbitmq.conf" <<EOF
listeners.tcp.1 = 127.0.0.1:5672
listeners.ssl.1 = 127.0.0.1:5671
ssl_options.cacertfile = $PKI/ca.crt
ssl_options.certfile = $PKI/server.crt
ssl_options.keyfile = $PKI/server.key
ssl_options.verify = verify_peer
ssl_options.fail_if_no_peer_cert = true
auth_mechanisms.1 = EXTERNAL
auth_mechanisms.2 = PLAIN
auth_mechanisms.3 = AMQPLAIN
ssl_cert_login_from = common_name
management.tcp.ip = 127.0.0.1
management.tcp.port = 15672
vm_memory_high_watermark.absolute = 512MiB
disk_free_limit.absolute = 1MB
EOF
setsid $BIN/rabbitmq-server >"$RB/server.out" 2>&1 </dev/null &
$BIN/rabbitmqctl -q wait --timeout 120 "$RB/pid" >/dev/null || { tail -30 "$RB/server.out" >&2; exit 1; }
echo "broker up: amqp 127.0.0.1:5672 (guest), amqps :5671 (EXTERNAL), management :15672, pki $PKI"
