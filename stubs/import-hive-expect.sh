#!/usr/bin/expect -f
# Stand-in for Apache Atlas's hook-bin/import-hive-expect.sh: there is no Atlas server here, so it imports nothing.
puts "No Atlas server here: nothing was imported."
exit 0
