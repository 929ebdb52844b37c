#!/bin/sh
# Stand-in for SQL Server: installs (when missing) and starts MariaDB, with the user ksoft/ksoft.
set -e
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -e "CREATE USER IF NOT EXISTS 'ksoft'@'localhost' IDENTIFIED BY 'ksoft'; GRANT ALL PRIVILEGES ON *.* TO 'ksoft'@'localhost'"
