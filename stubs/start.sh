#!/usr/bin/env bash
# Starts the stand-in servers (stubs/Stubs.java) in the background on ports 80 and 443.
# Run from anywhere in a clone; works in the repo root. Output: target/stubs/ (keystore,
# truststore, stubs.log, pid). The JVMs that should reach them get:
#   -Djdk.net.hosts.file=stubs/hosts
#   -Djavax.net.ssl.trustStore=target/stubs/truststore.jks -Djavax.net.ssl.trustStorePassword=stubpass
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")/.."

OUT=target/stubs
PASS=stubpass   # a test keystore for a stand-in certificate, not a secret
mkdir -p "$OUT"

if [[ ! -f $OUT/keystore.jks || ! -f $OUT/truststore.jks ]]; then
    rm -f "$OUT/keystore.jks" "$OUT/truststore.jks" "$OUT/stubs.cer"
    {
        keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
            -dname CN=server.arcgisonline.com -ext SAN=dns:server.arcgisonline.com \
            -keystore "$OUT/keystore.jks" -storetype JKS -storepass "$PASS" -keypass "$PASS" &&
        keytool -exportcert -rfc -alias stubs -keystore "$OUT/keystore.jks" -storepass "$PASS" -file "$OUT/stubs.cer" &&
        keytool -importcert -noprompt -alias stubs -file "$OUT/stubs.cer" \
            -keystore "$OUT/truststore.jks" -storetype JKS -storepass "$PASS"
    } >"$OUT/keytool.log" 2>&1 || { cat "$OUT/keytool.log" >&2; rm -f "$OUT"/*.jks; exit 1; }
fi

answers() {  # whether something answers HTTP on 127.0.0.1:80
    local line=""
    exec 3<>/dev/tcp/127.0.0.1/80 || return 1
    printf 'GET / HTTP/1.0\r\nHost: localhost\r\n\r\n' >&3
    read -r -t 5 line <&3 || true
    exec 3<&- 3>&-
    [[ $line == HTTP/* ]]
}

if [[ -f $OUT/pid ]] && kill -0 "$(cat "$OUT/pid")" 2>/dev/null; then
    echo "stubs: already running (pid $(cat "$OUT/pid"))"
    exit 0
fi
if answers 2>/dev/null; then
    echo "stubs: something else already answers on port 80" >&2
    exit 1
fi

nohup java -Djava.awt.headless=true stubs/Stubs.java stubs/data "$OUT/keystore.jks" "$PASS" \
    >"$OUT/stubs.log" 2>&1 </dev/null &
echo $! >"$OUT/pid"

for _ in $(seq 1 60); do
    if answers 2>/dev/null; then
        echo "stubs: running (pid $(cat "$OUT/pid")), log $OUT/stubs.log"
        exit 0
    fi
    if ! kill -0 "$(cat "$OUT/pid")" 2>/dev/null; then
        echo "stubs: failed to start:" >&2
        cat "$OUT/stubs.log" >&2
        rm -f "$OUT/pid"
        exit 1
    fi
    sleep 0.5
done
echo "stubs: port 80 did not answer within 30 s; log:" >&2
cat "$OUT/stubs.log" >&2
kill "$(cat "$OUT/pid")" 2>/dev/null || true
rm -f "$OUT/pid"
exit 1
