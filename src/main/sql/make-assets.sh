#!/bin/sh
# Makes the question databases ../assets/FS15.mp3 and ../assets/FS14.mp3 (SQLite files under the
# names the app opens) from the SQL beside this script. Needs the sqlite3 command line tool.
set -e
cd "$(dirname "$0")"
rm -f ../assets/FS15.mp3 ../assets/FS14.mp3
cat schema.sql data.sql | sqlite3 -bail ../assets/FS15.mp3
cat schema.sql data.sql set14.sql | sqlite3 -bail ../assets/FS14.mp3
