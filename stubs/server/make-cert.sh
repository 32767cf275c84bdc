#!/bin/sh
# Makes the stand-in server's key and certificate (SAN = every host in ./hosts) and a trust store
# holding that certificate, for -Djavax.net.ssl.trustStore. Run by the build (pom.xml); skips when done.
# usage: make-cert.sh OUTPUT_DIR
set -e
dir=${1:-target/stub-server}
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(grep -v '^#' "$(dirname "$0")/hosts" | awk 'NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }')
rm -f "$dir/server.p12" "$dir/server.pem"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example -ext "san=$san" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.pem"
keytool -importcert -noprompt -alias stub -file "$dir/server.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
