#!/usr/bin/env bash
# Makes what lets a run reach the stand-in server of stubs/server without changing the app's URLs:
#   scripts/stub-tls.sh <target dir> <password>
# a self-signed certificate for the hosts the app calls (a PKCS12 store that the server serves and the
# test JVM trusts), and a hosts file that maps those names to this machine.
set -euo pipefail
target=$1 password=$2
hosts="rides.example router.project-osrm.org"
mkdir -p "$target"
if [ ! -f "$target/stub-tls.p12" ]; then
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=rides.example" \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$target/stub-tls.p12" \
    -storepass "$password" -keypass "$password" -noprompt
fi
printf '127.0.0.1 localhost %s\n' "$hosts" > "$target/stub-hosts"
