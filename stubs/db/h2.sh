#!/usr/bin/env bash
# Stand-in for the Microsoft SQL Server databases (APTDB, ASSIST, PMDB, PPS): an H2 TCP server
# on 127.0.0.1:9092 whose databases run in MODE=MSSQLServer.
#   stubs/db/h2.sh start   starts it (if not running) and loads every stubs/db/*.sql afresh
#   stubs/db/h2.sh stop    stops it
# Each <name>.sql makes the database <name> (tables, sample rows, stored procedures as aliases).
set -e
cd "$(dirname "$0")/../.."
. ./classpath.sh
PORT=9092
# Without a shutdown password of its own, H2 makes up one, and "stop" could not stop the server.
SHUTDOWN=stand-in
URL="jdbc:h2:tcp://127.0.0.1:$PORT"
DATA="$PWD/stubs/db/data/$PORT"
case "$1" in
  start)
    if ! java -cp "$CP" org.h2.tools.Shell -url "$URL/aptdb;MODE=MSSQLServer" -user sa -sql "select 1" >/dev/null 2>&1; then
      mkdir -p "$DATA"
      nohup java -cp "$CP" org.h2.tools.Server -tcp -tcpPort $PORT -baseDir "$DATA" -ifNotExists -tcpPassword $SHUTDOWN \
        > "$DATA/h2.log" 2>&1 &
      for i in $(seq 1 50); do
        java -cp "$CP" org.h2.tools.Shell -url "$URL/aptdb;MODE=MSSQLServer" -user sa -sql "select 1" >/dev/null 2>&1 && break
        sleep 0.5
      done
    fi
    for f in stubs/db/*.sql; do
      [ -e "$f" ] || continue
      db=$(basename "$f" .sql)
      java -cp "$CP" org.h2.tools.RunScript -url "$URL/$db;MODE=MSSQLServer" -user sa -script "$f"
    done
    echo "H2 stand-in running on 127.0.0.1:$PORT"
    ;;
  stop)
    java -cp "$CP" org.h2.tools.Server -tcpShutdown "tcp://127.0.0.1:$PORT" -tcpPassword $SHUTDOWN || true
    ;;
  *)
    echo "usage: stubs/db/h2.sh start|stop"; exit 1 ;;
esac
