#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB and PostgreSQL 15 on 127.0.0.1, creates the user and
# databases that conf/db.properties names, and loads the example data anew:
#   MariaDB    kettle_demo           example business tables (menu options 1-10)
#   PostgreSQL cdc_center            cdc config tables (cdc_config.sql) and the center schema
#              his_source            the PG CDC source database, schema his (options 11-13)
# Run as root: bash db/setup.sh
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null || ! command -v pg_ctlcluster >/dev/null || [ ! -d /etc/postgresql/15/main ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server postgresql
fi

# MariaDB: Debian's configuration binds it to 127.0.0.1
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start
fi
mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'kettle'@'localhost' IDENTIFIED BY 'kettle';
CREATE USER IF NOT EXISTS 'kettle'@'127.0.0.1' IDENTIFIED BY 'kettle';
DROP DATABASE IF EXISTS kettle_demo;
CREATE DATABASE kettle_demo DEFAULT CHARACTER SET utf8mb4;
GRANT ALL ON kettle_demo.* TO 'kettle'@'localhost';
GRANT ALL ON kettle_demo.* TO 'kettle'@'127.0.0.1';
SQL
mariadb kettle_demo < example_mysql.sql

# PostgreSQL 15, listening on 127.0.0.1 only
[ -d /etc/postgresql/15/main ] || pg_createcluster 15 main
if ! pg_lsclusters -h | grep -q '^15 *main .*online'; then
    pg_ctlcluster 15 main start -- -o "-c listen_addresses=127.0.0.1"
fi
psql_admin() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_admin "-c \"DO \\\$\\\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'kettle') THEN CREATE ROLE kettle LOGIN PASSWORD 'kettle'; END IF; END \\\$\\\$\""
psql_admin "-c 'DROP DATABASE IF EXISTS cdc_center WITH (FORCE)' -c 'DROP DATABASE IF EXISTS his_source WITH (FORCE)'"
psql_admin "-c 'CREATE DATABASE cdc_center OWNER kettle' -c 'CREATE DATABASE his_source OWNER kettle'"
export PGPASSWORD=kettle
psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U kettle -d cdc_center -f cdc_config.sql -f example_pg_center.sql
psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U kettle -d his_source -f example_pg_source.sql
echo "databases ready"
