#!/bin/sh
# Stand-in for the GPIO board (a device, not rebuilt): each {cmd:N} sent to an output on
# to/<tree>/gpio/<name> is answered with {"event":N} on from/<tree>/gpio/<name>, as the output does when it switches.
# Usage: sh stubs/gpio.sh [tree]   (default: mqttTree in res/CONF/impostazioni.json)
tree=${1:-$(sed -n 's/.*"mqttTree" *: *"\([^"]*\)".*/\1/p' "$(dirname "$0")/../res/CONF/impostazioni.json")}
mosquitto_sub -t "to/$tree/gpio/+" -v | while read -r topic messaggio; do
  n=$(echo "$messaggio" | sed -n 's/.*cmd *: *\([0-9]\).*/\1/p')
  [ -n "$n" ] && mosquitto_pub -t "from/${topic#to/}" -m "{\"event\":$n}"
done
