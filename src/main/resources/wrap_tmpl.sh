#!/bin/sh
# Wrapper script generated %1$tF %1$tT by %2$s; it starts the program with the same Java and settings.
exec env%6$s '%3$s' %5$s -jar '%4$s' "$@"
