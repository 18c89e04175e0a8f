#!/usr/bin/env bash
# Starts every stand-in the server and the tests need (see README.md); each is left running.
set -e
cd "$(dirname "$0")"
db/h2.sh start
sftp/sftp.sh
mail/greenmail.sh start
horizons/horizons.py start
