package com.syratec.foundation.db;

import static com.syratec.foundation.db.TestDB.select;
import static com.syratec.foundation.db.TestDB.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Connection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SCCCustomerDbTest {
    private F9DBAccess access;

    @BeforeAll
    static void loadTestData() throws Exception {
        TestDB.loadTestData();
    }

    @AfterEach
    void stop() {
        access.stop();
    }

    private Connection connectTenant(long tenantId, ReadPreference preference) {
        return access.getConnection(EntityType.SCC_CUSTOMER_DB, preference, new DBContext(null, tenantId));
    }

    @Test
    void tenantGetsServersAndDatabasesOfItsDbAccess() throws Exception {
        access = new F9DBAccess(TestDB.config());
        access.start();
        try (Connection primary = connectTenant(77, ReadPreference.PRIMARY);
             Connection secondary = connectTenant(77, ReadPreference.SECONDARY)) {
            assertEquals("jdbc:mysql://127.0.0.1:3306/f9t_scc_a", url(primary));
            assertEquals("f9t_scc_a", select(primary, "DATABASE()"));
            assertEquals("jdbc:mysql://localhost:3306/f9t_scc_a_backup", url(secondary));
            assertEquals("f9t_scc_a_backup", select(secondary, "DATABASE()"));
        }
        assertNull(connectTenant(78, ReadPreference.PRIMARY_PREFERRED));
        assertNull(connectTenant(12345, ReadPreference.PRIMARY_PREFERRED));
        assertNull(access.getConnection(EntityType.SCC_CUSTOMER_DB, ReadPreference.PRIMARY_PREFERRED,
                new DBContext(501L, null)));
    }

    @Test
    void autoUpdateServesTenantAddedAfterStart() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        F9DBAccessConfig config = TestDB.config();
        config.getSccDataSourceManagerConfig().setAutoUpdate(true);
        config.getSccDataSourceManagerConfig().setAutoUpdateInterval(1);
        config.getSccDataSourceManagerConfig().setAutoUpdateExecutor(executor);
        access = new F9DBAccess(config);
        access.start();
        assertNull(connectTenant(80, ReadPreference.PRIMARY));

        TestDB.execute("INSERT INTO dbaccess (id, dbAccessId, masterURI, backupURI) VALUES (3, 902, "
                + "'jdbc:mysql://127.0.0.1:3306/f9t_scc_a', 'jdbc:mysql://localhost:3306/f9t_scc_a');"
                + "INSERT INTO tenants (id, name, dbAccessId) VALUES (80, 'added', 902)");
        Connection conn = null;
        for (int i = 0; i < 50 && conn == null; i++) {
            Thread.sleep(200);
            conn = connectTenant(80, ReadPreference.PRIMARY);
        }
        executor.shutdownNow();
        assertNotNull(conn);
        try (Connection c = conn) {
            assertEquals("f9t_scc_a", select(c, "DATABASE()"));
        }
    }

    @Test
    void missingDatabaseGivesNoConnection() {
        access = new F9DBAccess(TestDB.config());
        access.start();
        assertNull(access.getConnection(EntityType.CUSTOMER_DB, ReadPreference.PRIMARY, new DBContext(503L, null)));
        assertNull(connectTenant(79, ReadPreference.PRIMARY));
    }
}
