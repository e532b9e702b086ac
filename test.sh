#!/usr/bin/env bash
# Builds, starts the local Cassandra, waits for CQL on 127.0.0.1:9042, runs the tests and stops
# Cassandra again whatever happened. Fails when the build, Cassandra's start or a test fails.
set -eu
cd "$(dirname "$0")"
mvn -B -q test-compile
mvn -B -q -f cassandra/pom.xml dependency:resolve
mkdir -p cassandra/target
# its own session, so that stopping it stops the forked Cassandra JVM too
setsid mvn -B -f cassandra/pom.xml exec:exec > cassandra/target/cassandra.log 2>&1 &
cassandra=$!
trap 'kill -- -$cassandra 2>/dev/null; while kill -0 -- -$cassandra 2>/dev/null; do sleep 1; done' EXIT
until (echo > /dev/tcp/127.0.0.1/9042) 2>/dev/null; do
  kill -0 $cassandra 2>/dev/null || { tail -50 cassandra/target/cassandra.log; exit 1; }
  sleep 2
done
mvn -B test
