#!/bin/sh
# Prints, with no newline, the Java home that the WebSphere scripts use. It is run as a copy in the
# server's bin directory, beside setupCmdLine.sh, which sets JAVA_HOME.
. "$(dirname "$0")/setupCmdLine.sh" >/dev/null
printf %s "$JAVA_HOME"
