#!/usr/bin/env bash
# Prepares the MariaDB server that the tests and the example use (run as root): installs Debian's
# mariadb-server when it is missing, starts it, creates the user f9db and loads the schema.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
mariadb -e "CREATE USER IF NOT EXISTS 'f9db'@'%' IDENTIFIED BY 'f9db-secret'; GRANT ALL ON *.* TO 'f9db'@'%';"
mariadb < src/main/resources/schema.sql
