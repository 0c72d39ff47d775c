#!/bin/bash
# Starts MariaDB for the program and its tests: installs Debian's mariadb-server when absent, runs
# mariadbd on 127.0.0.1:$DB_PORT with --skip-grant-tables and its data in .db/ of this checkout,
# creates the databases the code names and loads src/main/resources/db/*.sql in name order.
# Safe to run twice: a running server is reused and every schema file is idempotent.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
DB_PORT="${DB_PORT:-3306}"
DATA="$ROOT/.db"
DATABASES="${DB_NAMES:-erprev_shop erprev_test erprev_posrev erprev_geoloc}"

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
MARIADBD="$(command -v mariadbd || echo /usr/sbin/mariadbd)"
CLIENT="mariadb --protocol=TCP -h 127.0.0.1 -P $DB_PORT -u root"

if ! $CLIENT -e 'SELECT 1' >/dev/null 2>&1; then
	mkdir -p "$DATA"
	if [ ! -d "$DATA/data/mysql" ]; then
		mariadb-install-db --no-defaults --user=root --datadir="$DATA/data" --auth-root-authentication-method=normal >/dev/null
	fi
	"$MARIADBD" --no-defaults --user=root --datadir="$DATA/data" --bind-address=127.0.0.1 --port="$DB_PORT" \
		--socket="$DATA/mysqld.sock" --pid-file="$DATA/mysqld.pid" --skip-grant-tables --sql-mode=NO_ENGINE_SUBSTITUTION \
		--log-error="$DATA/error.log" >/dev/null 2>&1 &
	for _ in $(seq 1 60); do
		$CLIENT -e 'SELECT 1' >/dev/null 2>&1 && break
		sleep 1
	done
	$CLIENT -e 'SELECT 1' >/dev/null
fi

for name in $DATABASES; do
	$CLIENT -e "CREATE DATABASE IF NOT EXISTS \`$name\` CHARACTER SET utf8mb4"
	for sql in $(ls "$ROOT"/src/main/resources/db/*.sql 2>/dev/null | sort); do
		$CLIENT "$name" < "$sql"
	done
done
echo "MariaDB on 127.0.0.1:$DB_PORT with databases: $DATABASES"
