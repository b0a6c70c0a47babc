#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): makes the stats server stand-in's TLS key
# (target/stats-server/server.p12) and a trust store for the test JVM (target/stats-server/
# truststore.jks: the JDK's default CAs plus the server's certificate). Nothing here is committed.
set -euo pipefail
cd "$(dirname "$0")/.."

dir=target/stats-server
p12="$dir/server.p12"
trust="$dir/truststore.jks"
if [ -f "$p12" ] && [ -f "$trust" ]; then
    exit 0
fi

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
fi
keytool="$JAVA_HOME/bin/keytool"
cacerts="$JAVA_HOME/lib/security/cacerts"

mkdir -p "$dir"
rm -f "$p12" "$trust" "$dir/server.crt" "$dir/import.log"

"$keytool" -genkeypair -noprompt -alias stats-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stats.service.example" \
    -ext "SAN=dns:stats.service.example,dns:stats.analytics.example" \
    -storetype PKCS12 -keystore "$p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stats-server -keystore "$p12" -storepass changeit \
    -file "$dir/server.crt"
# keytool lists every imported CA: keep that in a log, shown only on failure
if ! "$keytool" -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
    -destkeystore "$trust" -deststoretype JKS -deststorepass changeit >"$dir/import.log" 2>&1; then
    cat "$dir/import.log" >&2
    exit 1
fi
"$keytool" -importcert -noprompt -alias stats-server -file "$dir/server.crt" \
    -keystore "$trust" -storetype JKS -storepass changeit
