/*
 * Runs F9DBAccess end to end against the database that TestDB.loadTestData fills once, with each
 * test building its own instance from a fresh TestDB.config, changing that config first where
 * needed, and the AfterEach hook stopping it. Connections are asked for by entity type, read
 * preference and a DBContext whose first argument is a domain id and second a tenant id; a null
 * result means no data source could serve the request. Customer and tenant sources are only there
 * after start(), so tests that need them call it before connecting. Assertions read back the JDBC
 * URL and session variables to show which server, catalog, charset and isolation each path chose.
 */
package com.syratec.foundation.db;

import static com.syratec.foundation.db.TestDB.select;
import static com.syratec.foundation.db.TestDB.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.RetryConfig;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class F9DBAccessTest {
    /**
     * In the test data domains 501 and 502 map to catalogs f9t_cust_a and f9t_cust_b; the tenant
     * slot stays null.
     */
    private static final DBContext DOMAIN_A = new DBContext(501L, null);
    private static final DBContext DOMAIN_B = new DBContext(502L, null);

    /**
     * Each test assigns a new instance here so the AfterEach hook can stop it even when an
     * assertion fails partway through.
     */
    private F9DBAccess access;

    @BeforeAll
    static void loadTestData() throws Exception {
        TestDB.loadTestData();
    }

    @AfterEach
    void stop() {
        // Access stays null when a test fails before it constructs F9DBAccess.
        if (access != null) {
            access.stop();
        }
    }

    private Connection connect(EntityType type, ReadPreference preference, DBContext context) {
        return access.getConnection(type, preference, context);
    }

    /**
     * Tenant lookups always use SCC_CUSTOMER_DB, with only the tenant id set in the context.
     */
    private Connection connectTenant(long tenantId, ReadPreference preference) {
        return access.getConnection(EntityType.SCC_CUSTOMER_DB, preference, new DBContext(null, tenantId));
    }

    @Test
    void connectsWithDecryptedPasswordsAndRejectsEnabledAccessWithoutConfig() throws Exception {
        access = new F9DBAccess(TestDB.config());
        try (Connection conn = connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
            assertNotNull(conn);
        }

        // Putting the plain password that TestDB.execute logs in with into the factory defaults
        // makes construction fail, so passwords must be given in encrypted form even though every
        // source also carries an encrypted one.
        F9DBAccessConfig plainPassword = TestDB.config();
        plainPassword.getDataSourceFactoryConfig().getDefaultProperties().setProperty("password", "f9db-secret");
        assertThrows(F9RuntimeException.class, () -> new F9DBAccess(plainPassword));
        // TestDB.config enables both VCC and SCC access, so removing either manager config must
        // make the constructor throw instead of running without it.
        F9DBAccessConfig noVcc = TestDB.config();
        noVcc.setVccDataSourceManagerConfig(null);
        assertThrows(F9RuntimeException.class, () -> new F9DBAccess(noVcc));
        F9DBAccessConfig noScc = TestDB.config();
        noScc.setSccDataSourceManagerConfig(null);
        assertThrows(F9RuntimeException.class, () -> new F9DBAccess(noScc));
    }

    @Test
    void mainDbHasMainCatalogLatin1AndProviderIsolation() throws Exception {
        access = new F9DBAccess(TestDB.config());
        try (Connection conn = connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
            // SERVER and BACKUP_SERVER reach the same local server under two host names, so the
            // URL alone tells which replica was picked.
            assertEquals(TestDB.SERVER, url(conn));
            assertEquals("Five9App", select(conn, "DATABASE()"));
            assertEquals("latin1", select(conn, "@@character_set_connection"));
            assertEquals("READ-COMMITTED", select(conn, "@@tx_isolation"));
        }
        // SECONDARY_PREFERRED goes to the backup even though the primary is reachable.
        try (Connection conn = connect(EntityType.VCC_MAIN_DB, ReadPreference.SECONDARY_PREFERRED, null)) {
            assertEquals(TestDB.BACKUP_SERVER, url(conn));
        }
    }

    @Test
    void primaryPreferredFallsBackToSecondaryWhenPrimaryIsDown() throws Exception {
        F9DBAccessConfig config = TestDB.config();
        // Index 0 is the VCC_MAIN_DB primary, the first source TestDB.config adds; port 1 gives it
        // an address with no database behind it.
        config.getVccDataSourceManagerConfig().getDataSourceConfigs().get(0)
                .setProperty("url", "jdbc:mysql://127.0.0.1:1/");
        access = new F9DBAccess(config);
        // PRIMARY has no fallback, so the unreachable primary yields null, while PRIMARY_PREFERRED
        // then lands on the backup.
        assertNull(connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null));
        try (Connection conn = connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY_PREFERRED, null)) {
            assertEquals(TestDB.BACKUP_SERVER, url(conn));
            assertEquals("Five9App", select(conn, "DATABASE()"));
        }
    }

    @Test
    void readOnlyMainDb() throws Exception {
        access = new F9DBAccess(TestDB.config());
        try (Connection conn = connect(EntityType.VCC_MAIN_RO, ReadPreference.PRIMARY, null)) {
            assertEquals(TestDB.MAIN_RO, url(conn));
        }
    }

    @Test
    void customerDbPerDomainAfterStart() throws Exception {
        access = new F9DBAccess(TestDB.config());
        access.start();
        // Domain A asked with PRIMARY and domain B with SECONDARY show both per-domain catalog and
        // charset: a utf8 connection on the primary, a latin1 one on the backup.
        try (Connection a = connect(EntityType.CUSTOMER_DB, ReadPreference.PRIMARY, DOMAIN_A);
             Connection b = connect(EntityType.CUSTOMER_DB, ReadPreference.SECONDARY, DOMAIN_B)) {
            assertEquals(TestDB.SERVER, url(a));
            assertEquals("f9t_cust_a", select(a, "DATABASE()"));
            assertTrue(select(a, "@@character_set_connection").startsWith("utf8"));
            assertEquals(TestDB.BACKUP_SERVER, url(b));
            assertEquals("f9t_cust_b", select(b, "DATABASE()"));
            assertEquals("latin1", select(b, "@@character_set_connection"));
        }
        // Domain 999 has no customer database, so even PRIMARY_PREFERRED gives null rather than
        // throwing.
        assertNull(connect(EntityType.CUSTOMER_DB, ReadPreference.PRIMARY_PREFERRED, new DBContext(999L, null)));
    }

    @Test
    void mainReplicaOnCustomerServersFallsBackToReadOnlyMainDb() throws Exception {
        access = new F9DBAccess(TestDB.config());
        // Before start() there is no customer-server replica for the domain, so the read-only main
        // source serves the request; after start() the main catalog on domain A's server is used,
        // and a null context with SECONDARY still resolves to the backup.
        try (Connection conn = connect(EntityType.VCC_MAIN_CUST_REPLICA, ReadPreference.PRIMARY, DOMAIN_A)) {
            assertEquals(TestDB.MAIN_RO, url(conn));
        }
        access.start();
        try (Connection conn = connect(EntityType.VCC_MAIN_CUST_REPLICA, ReadPreference.PRIMARY, DOMAIN_A);
             Connection any = connect(EntityType.VCC_MAIN_CUST_REPLICA, ReadPreference.SECONDARY, null)) {
            assertEquals(TestDB.SERVER, url(conn));
            assertEquals("Five9App", select(conn, "DATABASE()"));
            assertEquals(TestDB.BACKUP_SERVER, url(any));
        }
    }

    @Test
    void sccMainDbHasSccCatalog() throws Exception {
        access = new F9DBAccess(TestDB.config());
        try (Connection conn = connect(EntityType.SCC_DB, ReadPreference.PRIMARY, null)) {
            assertEquals("SCIM", select(conn, "DATABASE()"));
        }
    }

    @Test
    void executeRunsInContextAndRestoresThreadContext() {
        access = new F9DBAccess(TestDB.config());
        access.start();
        // The column alias DB is read back in the row callback as "db".
        Query query = new Query.Builder().name("currentDatabase").sql("SELECT DATABASE() AS DB").limit(-1)
                .entityType(EntityType.CUSTOMER_DB).paramTemplates(Collections.emptyList()).build();
        List<String> databases = new ArrayList<>();
        // A different context is set on the thread first, so the asserts show that execute applies
        // DOMAIN_A only inside the callback and puts DOMAIN_B back afterwards, also when the
        // callback throws.
        DBContext.set(DOMAIN_B);
        try {
            access.execute(DOMAIN_A, entity -> {
                entity.simpleSelect(query, row -> databases.add(row.getString("db")));
                return null;
            });
            assertEquals(List.of("f9t_cust_a"), databases);
            assertSame(DOMAIN_B, DBContext.get());

            // For an unknown domain the failure reaches the caller as F9RuntimeException whose
            // message names the query.
            F9RuntimeException e = assertThrows(F9RuntimeException.class, () -> access.execute(
                    new DBContext(999L, null), entity -> {
                        entity.simpleSelect(query, row -> { });
                        return null;
                    }));
            assertTrue(e.getMessage().contains("currentDatabase"));
            assertSame(DOMAIN_B, DBContext.get());
        } finally {
            // Clears the thread context so the next test on this thread starts without one.
            DBContext.clear();
        }
    }

    @Test
    void exhaustedPoolIsRetriedMaxRetryTimesWithoutMarkingItFailed() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Counts every request for a wait before a retry; with maxRetry 2 and the only pooled
        // connection held, the test expects three such calls.
        RetryConfig retryConfig = new RetryConfig() {
            @Override
            public int getWaitTimeBeforeRetry(int previousWait) {
                tries.incrementAndGet();
                return super.getWaitTimeBeforeRetry(previousWait);
            }
        };
        retryConfig.setRetryEnabled(true);
        retryConfig.setMaxRetry(2);
        F9DBAccessConfig config = TestDB.config();
        config.getDataSourceProviderConfig().setRetryConfig(retryConfig);
        // maxTotal 1 caps the primary pool at one connection, so holding it exhausts the pool, and
        // the default maxWaitMillis of 500 bounds each wait.
        config.getVccDataSourceManagerConfig().getDataSourceConfigs().get(0).setProperty("maxTotal", "1");
        access = new F9DBAccess(config);

        try (Connection held = connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
            assertNotNull(held);
            assertNull(connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null));
            assertEquals(3, tries.get());
        }
        // Once the held connection is returned the primary serves again, showing that exhaustion
        // did not mark the source as failed.
        try (Connection conn = connect(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null)) {
            assertNotNull(conn);
        }
    }

    @Test
    void tenantGetsServersAndDatabasesOfItsDbAccess() throws Exception {
        access = new F9DBAccess(TestDB.config());
        access.start();
        try (Connection primary = connectTenant(77, ReadPreference.PRIMARY);
             Connection secondary = connectTenant(77, ReadPreference.SECONDARY)) {
            // Tenant 77's dbaccess row gives full URLs with catalog, unlike the server-only URLs
            // of the static sources.
            assertEquals("jdbc:mysql://127.0.0.1:3306/f9t_scc_a", url(primary));
            assertEquals("f9t_scc_a", select(primary, "DATABASE()"));
            assertEquals("jdbc:mysql://localhost:3306/f9t_scc_a_backup", url(secondary));
            assertEquals("f9t_scc_a_backup", select(secondary, "DATABASE()"));
        }
        // Tenant 78, unknown tenant 12345 and a domain-only context all get null for
        // SCC_CUSTOMER_DB.
        assertNull(connectTenant(78, ReadPreference.PRIMARY_PREFERRED));
        assertNull(connectTenant(12345, ReadPreference.PRIMARY_PREFERRED));
        assertNull(access.getConnection(EntityType.SCC_CUSTOMER_DB, ReadPreference.PRIMARY_PREFERRED,
                new DBContext(501L, null)));
    }

    @Test
    void autoUpdateServesTenantAddedAfterStartAndSkipsBadUrls() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        F9DBAccessConfig config = TestDB.config();
        config.getSccDataSourceManagerConfig().setAutoUpdate(true);
        config.getSccDataSourceManagerConfig().setAutoUpdateInterval(1);
        config.getSccDataSourceManagerConfig().setAutoUpdateExecutor(executor);
        // Tenants 76 and 80 exist before start but their dbaccess rows 903 and 904 do not yet, so
        // tenant 80 has no source at first.
        TestDB.execute("INSERT INTO tenants (id, name, dbAccessId) VALUES (76, 'bad url', 903), (80, 'added', 904)");
        access = new F9DBAccess(config);
        access.start();
        assertNull(connectTenant(80, ReadPreference.PRIMARY));

        // After start, row 903 gets an unparsable URI and 904 a valid one; the refresh, run every
        // interval of 1, must skip 903 and still add 904.
        TestDB.execute("INSERT INTO dbaccess (id, dbAccessId, masterURI, backupURI) VALUES "
                + "(3, 903, 'jdbc:bad uri', 'jdbc:bad uri'), (4, 904, "
                + "'jdbc:mysql://127.0.0.1:3306/f9t_scc_a', 'jdbc:mysql://localhost:3306/f9t_scc_a')");
        Connection conn = null;
        // Polls up to 50 times at 200 ms, about 10 seconds, for the refresh to take up the new
        // row.
        for (int i = 0; i < 50 && conn == null; i++) {
            Thread.sleep(200);
            conn = connectTenant(80, ReadPreference.PRIMARY);
        }
        // The refresh executor is stopped before the assert, so a failure does not leave it
        // running.
        executor.shutdownNow();
        assertNotNull(conn);
        try (Connection c = conn) {
            assertEquals("f9t_scc_a", select(c, "DATABASE()"));
        }
    }

    @Test
    void missingDatabaseGivesNoConnectionAndReleasesIt() throws Exception {
        F9DBAccessConfig config = TestDB.config();
        // With the default pool size 1, any connection kept by the failed lookups for domain 503
        // or tenant 79 would show up when DOMAIN_A connects afterwards.
        config.getDataSourceProviderConfig().setLastFailedRecheckTimeout(0);
        config.getDataSourceFactoryConfig().getDefaultProperties().setProperty("maxTotal", "1");
        access = new F9DBAccess(config);
        access.start();
        assertNull(access.getConnection(EntityType.CUSTOMER_DB, ReadPreference.PRIMARY, new DBContext(503L, null)));
        assertNull(connectTenant(79, ReadPreference.PRIMARY));
        try (Connection conn = connect(EntityType.CUSTOMER_DB, ReadPreference.PRIMARY, DOMAIN_A)) {
            assertNotNull(conn);
        }
    }
}
