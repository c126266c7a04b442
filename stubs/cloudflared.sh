#!/usr/bin/env bash
# Stand-in for cloudflared's quick tunnel, which can't be had here. The launcher and the tests place
# it as libcloudflared.so in the app's nativeLibraryDir. It checks that --url answers, prints a
# random trycloudflare.com address and a registered connection in cloudflared's log style, then
# stays until it is ended or its parent is gone; when --url does not answer it prints an ERR line and exits 1.
url=
while [ $# -gt 0 ]; do
    [ "$1" = --url ] && url=$2
    shift
done
log() { echo "$(date -u +%Y-%m-%dT%H:%M:%SZ) $*"; }
origin=${url#http://}
log "INF Requesting new quick Tunnel on trycloudflare.com..."
if ! (exec 3<>"/dev/tcp/${origin%%:*}/${origin##*:}" && printf 'GET /mcp HTTP/1.1\r\nHost: %s\r\nConnection: close\r\n\r\n' "$origin" >&3 &&
    read -r status <&3 && [[ $status == HTTP/* ]]) 2>/dev/null; then
    log "ERR Unable to reach the origin service. The service may be down or it may not be responding to traffic from cloudflared error=\"dial tcp $origin: connect: connection refused\""
    exit 1
fi
words=(amber basin cedar delta ember fjord glade harbor island juniper kestrel lagoon meadow nectar orchid prairie quartz river summit tundra)
name=$(for _ in 1 2 3 4; do printf '%s\n' "${words[RANDOM % ${#words[@]}]}"; done | paste -sd-)
log "INF +--------------------------------------------------------------------------------------------+"
log "INF |  Your quick Tunnel has been created! Visit it at (it may take some time to be reachable):  |"
log "INF |  https://$name.trycloudflare.com"
log "INF +--------------------------------------------------------------------------------------------+"
log "INF Registered tunnel connection connIndex=0 connection=$(cat /proc/sys/kernel/random/uuid) event=0 ip=127.0.0.1 location=local protocol=http2"
# Stays until it is ended, or until the app that started it is gone.
while kill -0 "$PPID" 2>/dev/null; do sleep 1; done
