#!/usr/bin/env bash
# 启动 Redis（本机 6379）、FSM 文件服务器替身（本机 8090）和示例应用（本机 8080）；Ctrl+C 停止
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v redis-server >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" com.el.coordinator.fsm.stub.FsmStubApplication &
trap 'kill $! 2>/dev/null' EXIT
until curl -s -o /dev/null http://localhost:8090/coordinator/el-fsm-service/api/tmpl/import/unfinished; do sleep 1; done
java -cp "$CP" com.el.coordinator.example.ExampleApplication
