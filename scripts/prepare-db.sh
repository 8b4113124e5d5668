#!/usr/bin/env bash
# Creates database irt and schema irt_dev on the local PostgreSQL when they are missing.
set -euo pipefail
psql="psql -h ${PGHOST:-127.0.0.1} -p ${PGPORT:-5432} -U ${PGUSER:-postgres} -v ON_ERROR_STOP=1 -q"
$psql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'irt'" | grep -q 1 || $psql -d postgres -c "CREATE DATABASE irt"
$psql -d irt -c "CREATE SCHEMA IF NOT EXISTS irt_dev"
