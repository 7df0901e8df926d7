/*
 * Holds the shared fixtures for the database tests: server URLs, a loader that runs test-data.sql
 * as one multi-statement batch, a builder for F9DBAccessConfig, and helpers that read a
 * connection's URL or one selected value. config() returns a new object on every call, so each
 * test may change it freely before passing it to F9DBAccess.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;
import com.syratec.foundation.db.providers.SCCDataSourceManagerConfig;
import com.syratec.foundation.db.providers.VCCDataSourceManagerConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The MariaDB server that scripts/setup-mariadb.sh prepares, its test data and configs for it.
 */
final class TestDB {
    /**
     * Server-only URLs carry no catalog, so the catalog comes from the provider; both names reach
     * the same server on port 3306, which lets tests tell primary from secondary by URL.
     */
    static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    static final String BACKUP_SERVER = "jdbc:mysql://localhost:3306/";
    /**
     * Unlike the two server URLs, this one names the catalog itself.
     */
    static final String MAIN_RO = SERVER + "Five9App";
    /** The password of the user f9db, encrypted with src/test/resources/test.key. */
    static final String ENCRYPTED_PASSWORD = "U2WtzNDrO5/Bt854D++F1SaLXtCnR2VifeVCzM013K0=";

    private TestDB() {
    }

    static void execute(String sql) throws SQLException {
        // Logs in with the plain password and allows multiple queries, so a whole script of
        // statements runs in one execute call.
        try (Connection conn = DriverManager.getConnection(MAIN_RO + "?allowMultiQueries=true", "f9db", "f9db-secret");
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    static void loadTestData() throws Exception {
        // The path is relative, so tests must run from the project root.
        execute(Files.readString(Paths.get("src/test/resources/test-data.sql")));
    }

    /**
     * VCC and SCC access to data centre 7: main DB primary and secondary, main read-only, SCC main.
     */
    static F9DBAccessConfig config() {
        F9DBAccessConfig config = new F9DBAccessConfig();
        // The key file decrypts every encrypted password set below, both the factory defaults and
        // each source's.
        config.setKeyFilePath("src/test/resources/test.key");
        DataSourceFactoryConfig factoryConfig = new DataSourceFactoryConfig();
        factoryConfig.getDefaultProperties().setProperty("username", "f9db");
        factoryConfig.getDefaultProperties().setProperty("password", ENCRYPTED_PASSWORD);
        // Keeps waits on an exhausted pool short, which the retry test relies on.
        factoryConfig.getDefaultProperties().setProperty("maxWaitMillis", "500");
        config.setDataSourceFactoryConfig(factoryConfig);

        VCCDataSourceManagerConfig vccConfig = new VCCDataSourceManagerConfig();
        // Data centre 7 decides which customer servers start() loads.
        vccConfig.setDataCenterId(7);
        vccConfig.getDataSourceConfigs().add(dataSource(EntityType.VCC_MAIN_DB, ReplicaType.PRIMARY, SERVER));
        vccConfig.getDataSourceConfigs().add(dataSource(EntityType.VCC_MAIN_DB, ReplicaType.SECONDARY, BACKUP_SERVER));
        vccConfig.getDataSourceConfigs().add(dataSource(EntityType.VCC_MAIN_RO, ReplicaType.PRIMARY, MAIN_RO));
        config.setVccDataSourceManagerConfig(vccConfig);
        config.setVccDBAccessEnabled(true);

        SCCDataSourceManagerConfig sccConfig = new SCCDataSourceManagerConfig();
        sccConfig.getDataSourceConfigs().add(dataSource(EntityType.SCC_DB, ReplicaType.PRIMARY, SERVER));
        config.setSccDataSourceManagerConfig(sccConfig);
        config.setSccDBAccessEnabled(true);
        return config;
    }

    private static DataSourceConfig dataSource(EntityType type, ReplicaType replicaType, String url) {
        DataSourceConfig dataSourceConfig = new DataSourceConfig();
        // Names come out as enum names joined by a dash, such as VCC_MAIN_DB-PRIMARY.
        dataSourceConfig.setName(type + "-" + replicaType);
        dataSourceConfig.setType(type);
        dataSourceConfig.setReplicaType(replicaType);
        dataSourceConfig.setProperty("url", url);
        dataSourceConfig.setProperty("password", ENCRYPTED_PASSWORD);
        return dataSourceConfig;
    }

    static String select(Connection conn, String expression) throws SQLException {
        // Prefixes SELECT, so the argument may be any scalar such as DATABASE() or a session
        // variable; column 1 of the first row is returned.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT " + expression)) {
            rs.next();
            return rs.getString(1);
        }
    }

    static String url(Connection conn) throws SQLException {
        // The URL as the driver reports it, which tests compare with the configured one.
        return conn.getMetaData().getURL();
    }
}
