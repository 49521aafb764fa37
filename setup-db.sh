#!/usr/bin/env bash
# Prepara il PostgreSQL locale come lo vuole SwingDemo29.java:
# cluster Debian 15 main su localhost:5432, utente postgres con la password del codice,
# database pippo con le tabelle di src/main/resources/schema.sql. Si può rilanciare.
set -euo pipefail
cd "$(dirname "$0")"

command -v pg_ctlcluster >/dev/null || { apt-get update; apt-get install -y postgresql; }
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start

# La password è quella scritta in SwingDemo29.java
pw=$(grep -m1 -o 'String password = "[^"]*"' src/main/java/SwingDemo29.java | cut -d'"' -f2)

su postgres -c "psql -q -v ON_ERROR_STOP=1 -v pw='$pw'" <<'SQL'
ALTER USER postgres PASSWORD :'pw';
SELECT 'CREATE DATABASE pippo' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'pippo')\gexec
SQL
su postgres -c "psql -q -v ON_ERROR_STOP=1 -d pippo" < src/main/resources/schema.sql
