#!/bin/sh
# Builds MyFlex and starts the Eclipse IDE with every MyFlex plug-in on the given workspace folder.
# Without a DISPLAY the workbench runs on an Xvfb server of its own.
set -e
if [ $# -lt 1 ]; then
    echo "usage: $0 <workspace folder> [eclipse arguments]" >&2
    exit 2
fi
workspace=$(realpath -m "$1")
shift
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
exec java -cp "host/target/myflex-host-1.0.0.jar:host/target/plugins/*" com.zaldetia.myflex.host.Launcher \
    -Dosgi.install.area="file:$PWD/host/" \
    host/target/plugins "$workspace" "$@"
