#!/usr/bin/env bash
# Run by Maven (generate-test-resources): makes, once, the self-signed certificate of the
# replacement server in stubs/server (target/stub-tls/server.p12) and a trust store that holds it
# (target/stub-tls/trust.p12), which the JVM running the app is given. Neither is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub-tls
[ -f $D/trust.p12 ] && exit 0
mkdir -p $D
rm -f $D/server.p12 $D/server.crt
keytool -genkeypair -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -alias server \
	-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=replacement server" \
	-ext "SAN=dns:api.vendor.example,dns:service2.example,dns:api.example,dns:uploads.example,dns:api.met.no,dns:services.swpc.noaa.gov,dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore $D/server.p12 -storepass changeit -alias server -file $D/server.crt >/dev/null 2>&1
keytool -importcert -noprompt -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit -alias server \
	-file $D/server.crt >/dev/null 2>&1
