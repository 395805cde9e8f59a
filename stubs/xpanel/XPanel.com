#!/bin/sh
# Stand-in for XPanel, the Flash log viewer that Log4Fx starts: it shows that it was started, and with
# which arguments, by adding a line to xpanel.log in the temporary folder.
echo "$(date '+%Y-%m-%d %H:%M:%S') XPanel started with arguments: $*" >> "${TMPDIR:-/tmp}/xpanel.log"
