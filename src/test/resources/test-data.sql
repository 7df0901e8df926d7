-- Test data over schema.sql: data centre 7 has one customer data source, ds1, on 127.0.0.1
-- (primary) and localhost (backup); domains 501 (UTF-8), 502 and 503 (no database) use it.
-- SCC tenant 77 has DB access 900 (row id 1), 78 has none, 79 names a database that is missing.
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
INSERT INTO db_server VALUES (1, '127.0.0.1', 3306, 7), (2, 'localhost', 3306, 7);
INSERT INTO primary_db_server VALUES (1, 2, 1);
INSERT INTO data_source VALUES (10, 'ds1', 1);
INSERT INTO tenant VALUES (1, 100, 'ds1', 'f9t_cust_a', 0), (2, 101, 'ds1', 'f9t_cust_b', 0),
    (3, 102, 'ds1', 'f9t_missing', 0);
INSERT INTO partition_domains VALUES (501, 1), (502, 2), (503, 3);
INSERT INTO extents VALUES (100, 1 << 50), (101, 0), (102, 0);
INSERT INTO dbaccess (id, dbAccessId, masterURI, backupURI) VALUES
    (1, 900, 'jdbc:mysql://127.0.0.1:3306/f9t_scc_a', 'jdbc:mysql://localhost:3306/f9t_scc_a_backup'),
    (2, 901, 'jdbc:mysql://127.0.0.1:3306/f9t_missing', 'jdbc:mysql://localhost:3306/f9t_missing');
INSERT INTO tenants (id, five9domainid, name, dbAccessId) VALUES
    (77, 501, 'tenant a', 900), (78, NULL, 'no access', 999), (79, NULL, 'missing db', 901);
CREATE DATABASE IF NOT EXISTS f9t_cust_a;
CREATE DATABASE IF NOT EXISTS f9t_cust_b;
CREATE DATABASE IF NOT EXISTS f9t_scc_a;
CREATE DATABASE IF NOT EXISTS f9t_scc_a_backup;
