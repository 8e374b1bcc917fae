#!/usr/bin/env bash
# The README's start: runs Audio574426 under Robolectric as the launcher would (see AppStart),
# with the stubs/ server running. Usage: bash start.sh ["ACTION; ACTION; ..."] [screenshot.png]
set -euo pipefail
cd "$(dirname "$0")"
if ! python3 -c 'import urllib.request; urllib.request.urlopen("http://127.0.0.1:8000/7.html", timeout=2)' 2>/dev/null; then
  python3 stubs/server.py > /dev/null 2>&1 &
  trap "kill $! 2>/dev/null || true" EXIT
  sleep 1
fi
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dactions="${1:-}" -Dshot="${2:-target/screen.png}" \
  | sed -n '/^== launched/,/^screenshot:/p'
