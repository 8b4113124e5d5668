#!/usr/bin/env bash
# Creates database irt and schema irt_dev on the local PostgreSQL when they are missing;
# with --fresh the schema is dropped first (CI starts from an empty schema).
set -euo pipefail
psql="env PGOPTIONS=--client-min-messages=warning psql -h ${PGHOST:-127.0.0.1} -p ${PGPORT:-5432} -U ${PGUSER:-postgres} -v ON_ERROR_STOP=1 -q"
$psql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'irt'" | grep -q 1 || $psql -d postgres -c "CREATE DATABASE irt"
if [ "${1:-}" = "--fresh" ]; then
    $psql -d irt -c "DROP SCHEMA IF EXISTS irt_dev CASCADE"
fi
$psql -d irt -c "CREATE SCHEMA IF NOT EXISTS irt_dev"
