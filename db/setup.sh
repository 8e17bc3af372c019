#!/usr/bin/env bash
# Installs and starts MariaDB, and makes the database umls_2004aa with the accounts that the code
# names. Run as root; safe to run twice.
set -e
cd "$(dirname "$0")"

if ! command -v mysqld_safe >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

# MrconsoMapLoader names the database umls_2004aa and Mapper.main UMLS_2004AA: one database.
conf=/etc/mysql/mariadb.conf.d/60-umlsmap.cnf
if [ ! -f "$conf" ]; then
  printf '[mysqld]\nlower_case_table_names=1\n' > "$conf"
  mysqladmin shutdown 2>/dev/null || true # a server started without it restarts below
fi

if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  mysqld_safe >/dev/null 2>&1 &
  for i in $(seq 60); do
    mysqladmin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi

mysql -e "CREATE DATABASE IF NOT EXISTS umls_2004aa"
mysql umls_2004aa < schema.sql
mysql <<'SQL'
CREATE USER IF NOT EXISTS 'db_user'@'%' IDENTIFIED BY 'PASSWORD_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'umls_user'@'%' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL ON umls_2004aa.* TO 'db_user'@'%';
GRANT ALL ON umls_2004aa.* TO 'umls_user'@'%';
SQL

# MrconsoMapLoader connects to db-host.example: point it at this machine.
grep -q '[[:space:]]db-host\.example' /etc/hosts || echo '127.0.0.1 db-host.example' >> /etc/hosts
