#!/usr/bin/env bash
# Starts and stops the servers that the tests and the README's runs talk to, all on 127.0.0.1 with fresh data
# under target/stubs: the Livy stand-in (stubs/livy/LivyStub.java, port 18998), and the real Cassandra 4.1.10
# (stubs/cassandra, CQL port 9042) and Elasticsearch 7.10.2 (stubs/elasticsearch/EsNode.java, port 9200)
# from their Maven Central jars.
# Usage: bash stubs/servers.sh start | stop | test   (test: start, run the tests, stop, also when one fails)
set -eEuo pipefail
cd "$(dirname "$0")/.."
run=target/stubs

classpath() { (cd "stubs/$1" && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$OLDPWD/$run/$1.cp" > /dev/null) && cat "$run/$1.cp"; }

wait_port() { # name port
  for _ in $(seq 240); do
    (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return 0
    kill -0 "$(cat "$run/$1.pid")" 2>/dev/null || break
    sleep 1
  done
  echo "$1 did not come up on port $2; the end of $run/$1.log:"; tail -n 40 "$run/$1.log"; return 1
}

start() {
  stop
  rm -rf "$run" && mkdir -p "$run"
  mvn -B -q compile dependency:build-classpath -Dmdep.outputFile="$run/main.cp"
  java -cp "$(cat "$run/main.cp")" stubs/livy/LivyStub.java 18998 "$run/livy-static" > "$run/livy.log" 2>&1 &
  echo $! > "$run/livy.pid"
  local cassandra jamm opens=()
  for package in sun.nio.ch java.io java.util java.util.concurrent java.util.concurrent.atomic java.lang java.nio; do
    opens+=("--add-opens=java.base/$package=ALL-UNNAMED")
  done
  cassandra=$(classpath cassandra)
  jamm=$(tr ':' '\n' <<< "$cassandra" | grep '/jamm-')
  java -Xms1g -Xmx1g -javaagent:"$jamm" -Dcassandra.config="file://$PWD/stubs/cassandra/cassandra.yaml" \
    -Dcassandra-foreground=yes -Dcassandra.storagedir="$run/cassandra" \
    -Dlogback.configurationFile=stubs/cassandra/logback.xml \
    --add-exports=java.base/jdk.internal.ref=ALL-UNNAMED "${opens[@]}" \
    -cp "$cassandra" org.apache.cassandra.service.CassandraDaemon > "$run/cassandra.log" 2>&1 &
  echo $! > "$run/cassandra.pid"
  java -Xms512m -Xmx512m -cp "$(classpath elasticsearch)" stubs/elasticsearch/EsNode.java "$run/elasticsearch" 9200 \
    > "$run/elasticsearch.log" 2>&1 &
  echo $! > "$run/elasticsearch.pid"
  wait_port livy 18998 && wait_port cassandra 9042 && wait_port elasticsearch 9200
}

stop() {
  for pidfile in "$run"/*.pid; do
    [ -e "$pidfile" ] || continue
    pid=$(cat "$pidfile") && rm -f "$pidfile"
    kill "$pid" 2>/dev/null || continue
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null && sleep 0.5; done
    kill -9 "$pid" 2>/dev/null || true
  done
}

case "${1:-}" in
  start) trap stop ERR; start ;;
  stop) stop ;;
  test) trap stop EXIT; start; mvn -B test ;;
  *) echo "usage: bash stubs/servers.sh start|stop|test"; exit 2 ;;
esac
