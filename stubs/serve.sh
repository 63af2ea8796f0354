#!/usr/bin/env bash
# Stand-in for the download server, not the real one: builds stubs/SmartPos.java into releases 1.001 to 1.003,
# lays out an install folder with release 001, and serves the releases with Python's own http.server on 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8000}
rm -rf target/stub target/server target/install
mkdir -p target/stub target/server/smartpos target/install
javac -d target/stub stubs/SmartPos.java
for release in 001 002 003; do
	printf 'Main-Class: SmartPos\nImplementation-Version: 1.%s\n' $release > target/stub/manifest
	jar cfm target/server/smartpos/SmartPos1.$release.jar target/stub/manifest -C target/stub SmartPos.class
done
cp target/server/smartpos/SmartPos1.001.jar target/install/SmartPos.jar
printf 'version=1\nsubVersion=001\nurl=http://127.0.0.1:%s/smartpos\n' $PORT > target/install/config
exec python3 -m http.server $PORT --bind 127.0.0.1 --directory target/server
