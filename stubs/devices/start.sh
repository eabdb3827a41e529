#!/usr/bin/env bash
# Starts the cabinet's stand-ins, each behind a pseudo-terminal made by socat:
#   DIR/reader  the KR-840 reader (ReaderStandIn.java)   DIR/sensor  the Modbus sensor (SensorStandIn.java)
# Usage: start.sh DIR [STATE_FILE]   (default state: cabinet.properties beside this script)
# Prints the socat process ids; stop them with kill.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=$1
state=$(realpath "${2:-$here/cabinet.properties}")
mkdir -p "$dir"
rm -f "$dir/reader" "$dir/sensor" "$dir/reader.ready" "$dir/sensor.ready"
socat pty,raw,echo=0,link="$dir/reader" EXEC:"java $here/ReaderStandIn.java $state $dir/reader.ready" >/dev/null 2>&1 &
echo $!
socat pty,raw,echo=0,link="$dir/sensor" EXEC:"java $here/SensorStandIn.java $state $dir/sensor.ready" >/dev/null 2>&1 &
echo $!
for _ in $(seq 300); do
  [ -e "$dir/reader.ready" ] && [ -e "$dir/sensor.ready" ] && exit 0
  sleep 0.1
done
echo "stand-ins did not start" >&2
exit 1
