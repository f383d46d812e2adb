#!/usr/bin/env bash
# Makes the app server replacement's TLS key (stubs/server): <builddir>/server/server.jks, a
# self-signed key for both API host names, and <builddir>/server/truststore.jks holding its
# certificate, which the test JVM trusts through -Djavax.net.ssl.trustStore. Password: changeit.
set -euo pipefail
D="${1:-target}/server"
[ -f "$D/server.jks" ] && [ -f "$D/truststore.jks" ] && exit 0
mkdir -p "$D"
rm -f "$D/server.jks" "$D/truststore.jks" "$D/server.crt"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.trainer-service.example" \
  -ext "SAN=dns:api.trainer-service.example,dns:www.coach-server.example,dns:localhost" \
  -keystore "$D/server.jks" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$D/server.jks" -storepass changeit -file "$D/server.crt"
keytool -importcert -noprompt -alias server -file "$D/server.crt" -keystore "$D/truststore.jks" -storepass changeit
