-- Example data over src/main/resources/schema.sql: data centre 1 has the customer data source
-- ds-east on 127.0.0.1 (primary) and localhost (backup), both this machine; domain 1001 (UTF-8)
-- and domain 1002 use it. SCC tenant 2001 has DB access 3001.
USE Five9App;
DELETE FROM db_server_role;
DELETE FROM db_server;
DELETE FROM primary_db_server;
DELETE FROM data_source;
DELETE FROM tenant;
DELETE FROM partition_domains;
DELETE FROM extents;
DELETE FROM tenants;
DELETE FROM dbaccess;
INSERT INTO db_server_role VALUES (1, 'customer');
INSERT INTO db_server VALUES (1, '127.0.0.1', 3306, 1), (2, 'localhost', 3306, 1);
INSERT INTO primary_db_server VALUES (1, 2, 1);
INSERT INTO data_source VALUES (1, 'ds-east', 1);
INSERT INTO tenant VALUES (11, 21, 'ds-east', 'acme', 0), (12, 22, 'ds-east', 'globex', 0);
INSERT INTO partition_domains VALUES (1001, 11), (1002, 12);
INSERT INTO extents VALUES (21, 1 << 50), (22, 0);
INSERT INTO dbaccess (id, dbAccessId, masterURI, backupURI) VALUES
    (1, 3001, 'jdbc:mysql://127.0.0.1:3306/scc_initech', 'jdbc:mysql://localhost:3306/scc_initech');
INSERT INTO tenants (id, five9domainid, name, dbAccessId) VALUES (2001, 1001, 'initech', 3001);

CREATE DATABASE IF NOT EXISTS acme;
CREATE DATABASE IF NOT EXISTS globex;
CREATE DATABASE IF NOT EXISTS scc_initech;
CREATE TABLE IF NOT EXISTS acme.contact (name VARCHAR(64) PRIMARY KEY);
REPLACE INTO acme.contact VALUES ('Ada Lovelace'), ('Grace Hopper');
