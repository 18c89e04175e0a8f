#!/usr/bin/env bash
# Stand-in for the SMTP host of MailServerImpl (mailhost.example): GreenMail standalone (Maven
# Central, com.icegreen:greenmail-standalone) with SMTP on 127.0.0.1:3025 and IMAP on
# 127.0.0.1:3143, where each recipient's messages can be read (log in as the address, any password).
#   stubs/mail/greenmail.sh start   starts it (if not running)
#   stubs/mail/greenmail.sh stop    stops it
set -e
cd "$(dirname "$0")"
VERSION=2.1.13
JAR=$HOME/.m2/repository/com/icegreen/greenmail-standalone/$VERSION/greenmail-standalone-$VERSION.jar
up() { (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; }
case "$1" in
  start)
    if ! up; then
      [ -f "$JAR" ] || mvn -q -B dependency:get -Dartifact=com.icegreen:greenmail-standalone:$VERSION -Dtransitive=false >&2
      mkdir -p data
      nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 \
        -Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port=3143 -Dgreenmail.auth.disabled \
        -jar "$JAR" > data/greenmail.log 2>&1 &
      echo $! > data/greenmail.pid
      for i in $(seq 1 60); do up && break; sleep 0.5; done
    fi
    echo "Mail stand-in running: SMTP 127.0.0.1:3025, IMAP 127.0.0.1:3143"
    ;;
  stop)
    [ -f data/greenmail.pid ] && kill "$(cat data/greenmail.pid)" 2>/dev/null || true
    rm -f data/greenmail.pid
    ;;
  *)
    echo "usage: stubs/mail/greenmail.sh start|stop"; exit 1 ;;
esac
