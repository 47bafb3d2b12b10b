#!/bin/sh
# Runs the server's wsadmin.sh, beside this copy in the server's bin directory, on a Jacl script:
# the same command that the module gives wsadmin.bat on Windows.
exec /bin/sh "$(dirname "$0")/wsadmin.sh" -lang jacl "$@"
