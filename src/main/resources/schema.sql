-- Tables and columns read by the queries in Constants, on MariaDB.
CREATE DATABASE IF NOT EXISTS Five9App;
USE Five9App;

CREATE TABLE IF NOT EXISTS db_server_role (
    id BIGINT PRIMARY KEY,
    name VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS db_server (
    id BIGINT PRIMARY KEY,
    host VARCHAR(255) NOT NULL,
    port INT NOT NULL,
    data_center_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS primary_db_server (
    db_server_fk BIGINT PRIMARY KEY,
    backup_db_server_fk BIGINT,
    db_server_role_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS data_source (
    id BIGINT PRIMARY KEY,
    name VARCHAR(64) NOT NULL UNIQUE,
    primary_db_server_fk BIGINT NOT NULL
);

-- A customer account: its data source and database; bit 0 of flags set means disabled.
CREATE TABLE IF NOT EXISTS tenant (
    id BIGINT PRIMARY KEY,
    account_fk BIGINT NOT NULL,
    ds_name VARCHAR(64) NOT NULL,
    db_name VARCHAR(64) NOT NULL,
    flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS partition_domains (
    domain_fk BIGINT PRIMARY KEY,
    partition_fk BIGINT NOT NULL
);

-- Bit Constants.ALLOW_UTF8_STORAGE of flags lets the account store UTF-8.
CREATE TABLE IF NOT EXISTS extents (
    account_fk BIGINT PRIMARY KEY,
    flags BIGINT NOT NULL DEFAULT 0
);

-- SCC tenants and their database access, read through the read-only main DB.
CREATE TABLE IF NOT EXISTS tenants (
    id BIGINT PRIMARY KEY,
    five9domainid BIGINT,
    name VARCHAR(255) NOT NULL,
    dbAccessId BIGINT NOT NULL,
    deletionTime BIGINT NOT NULL DEFAULT 0,
    freedomEnabled TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS dbaccess (
    id BIGINT PRIMARY KEY,
    dbAccessId BIGINT NOT NULL UNIQUE,
    masterURI VARCHAR(255) NOT NULL,
    backupURI VARCHAR(255) NOT NULL,
    dbUsername VARCHAR(64),
    dbPassword VARCHAR(255),
    maxActive BIGINT NOT NULL DEFAULT 8,
    maxIdle BIGINT NOT NULL DEFAULT 8,
    initialSize BIGINT NOT NULL DEFAULT 0,
    maxWait BIGINT NOT NULL DEFAULT 0,
    minIdle BIGINT NOT NULL DEFAULT 0,
    useWrite BIGINT NOT NULL DEFAULT 1,
    useRead BIGINT NOT NULL DEFAULT 1,
    useReports BIGINT NOT NULL DEFAULT 0,
    masterLocation VARCHAR(64),
    removeAbandonedTimeout BIGINT NOT NULL DEFAULT 0
);

CREATE DATABASE IF NOT EXISTS SCIM;
