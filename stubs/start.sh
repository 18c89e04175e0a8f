#!/usr/bin/env bash
# Starts every stand-in the server and the tests need (see README.md); each is left running.
set -e
cd "$(dirname "$0")"
db/h2.sh start
sftp/sftp.sh
mail/greenmail.sh start
horizons/horizons.py start
# The submission tool's tests run its window on a display of their own (Xvfb).
command -v Xvfb >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb >/dev/null; }
