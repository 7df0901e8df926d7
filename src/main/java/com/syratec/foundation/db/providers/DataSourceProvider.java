/*
 * Hands out JDBC connections for a requested entity type and read preference by choosing which
 * replicas to try and in what order, looking up the matching entity configuration from the VCC or
 * SCC data source manager, and opening a connection on the first usable source. getConnection
 * fixes the replica order, getSafeConnection turns any failure of one attempt into null so the
 * next replica can be tried, and getSafeConnectionImpl skips inactive or recently failed sources,
 * retries according to the entity or provider retry settings and prepares each connection's
 * catalog, character set and isolation level. The manager that serves the requested entity type
 * must be set; otherwise its lookup throws and that attempt yields null. start and stop pass
 * through to whichever managers are set, VCC before SCC.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.DataSource;
import com.syratec.foundation.db.IDataSourceProvider;
import com.syratec.foundation.db.data.EntityConfig;
import com.syratec.foundation.db.data.EntityStatus;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.ReplicaType;
import com.syratec.foundation.db.data.RetryConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Works with settings from {@link DataSourceProviderConfig}<br/>
 * <br/>
 * Example:
 *
 *  <pre>{@code
 *
 *        // Assign the VCC/SCC data source managers to the data source provider
 *        DataSourceProvider dataSourceProvider = new DataSourceProvider(config);
 *        dataSourceProvider.setSccDataSourceManager(sccDataSourceManager);
 *        dataSourceProvider.setVccDataSourceManager(vccDataSourceManager);
 * }</pre>
 */
public class DataSourceProvider implements IDataSourceProvider {
    private static final Logger LOG = LogManager.getLogger(DataSourceProvider.class);
    /**
     * Provider-wide defaults: the retry settings used when an entity has none, the recheck window
     * for recently failed sources and the transaction isolation level applied to every returned
     * connection.
     */
    private DataSourceProviderConfig config;

    /**
     * Serves SCC_DB and SCC_CUSTOMER_DB lookups and their catalog names.
     */
    private SCCDataSourceManager sccDataSourceManager;
    /**
     * Serves the VCC_MAIN_DB, VCC_MAIN_CUST_REPLICA, CUSTOMER_DB and VCC_MAIN_RO lookups, the
     * catalog names of the first three types and customer character sets.
     */
    private VCCDataSourceManager vccDataSourceManager;

    public DataSourceProvider(DataSourceProviderConfig config) {
        this.config = config;
    }

    public SCCDataSourceManager getSccDataSourceManager() {
        return sccDataSourceManager;
    }

    public void setSccDataSourceManager(SCCDataSourceManager sccDataSourceManager) {
        this.sccDataSourceManager = sccDataSourceManager;
    }

    public VCCDataSourceManager getVccDataSourceManager() {
        return vccDataSourceManager;
    }

    public void setVccDataSourceManager(VCCDataSourceManager vccDataSourceManager) {
        this.vccDataSourceManager = vccDataSourceManager;
    }

    /**
     * Retrieve a connection of the database using the read preference and specified databases
     * @param entityType The data source we would like to retrieve
     * @return The connection, or null if none could be obtained
     */
    @Override
    public Connection getConnection(EntityType entityType, ReadPreference preference, DBContext context) {
        // A null preference is treated as PRIMARY_PREFERRED, so callers may omit it.
        if (preference == null) {
            preference = ReadPreference.PRIMARY_PREFERRED;
        }

        Connection conn = null;

        switch (preference) {
            case PRIMARY:
                conn = getSafeConnection(ReplicaType.PRIMARY, entityType, context);
                break;

            case SECONDARY:
                conn = getSafeConnection(ReplicaType.SECONDARY, entityType, context);
                break;

            // Fallback happens only when the first replica yields null; exceptions there have
            // already been turned into null by getSafeConnection, so a failing primary still leads
            // to a secondary attempt.
            case PRIMARY_PREFERRED:
                // try primary first
                conn = getSafeConnection(ReplicaType.PRIMARY, entityType, context);
                if (conn == null) {
                    // try secondary
                    conn = getSafeConnection(ReplicaType.SECONDARY, entityType, context);
                }
                break;
            case SECONDARY_PREFERRED:
                // try secondary first
                conn = getSafeConnection(ReplicaType.SECONDARY, entityType, context);
                if (conn == null) {
                    // try primary if secondary fails
                    conn = getSafeConnection(ReplicaType.PRIMARY, entityType, context);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported read preference " + preference);
        }
        return conn;
    }

    /**
     * Starts both managers.
     */
    public void start() {
        if (vccDataSourceManager != null) {
            vccDataSourceManager.start();
        }
        if (sccDataSourceManager != null) {
            sccDataSourceManager.start();
        }
    }

    public void stop() {
        if (vccDataSourceManager != null) {
            vccDataSourceManager.stop();
        }
        if (sccDataSourceManager != null) {
            sccDataSourceManager.stop();
        }
    }

    /**
     * Any exception from lookup, connection or session setup is logged and becomes null; elapsed
     * time and outcome are logged at trace level in every case.
     */
    private Connection getSafeConnection(ReplicaType replicaType, EntityType entityType, DBContext context) {
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = getSafeConnectionImpl(replicaType, entityType, context);
        } catch (Exception e) {
            LOG.catching(e);
        } finally {
            LOG.trace("TimeTaken safePrimaryConnection: " + (System.currentTimeMillis() - startTime) + " milliseconds "
                    + "hasConnection? " + (conn != null));
        }
        return conn;
    }

    private Connection getSafeConnectionImpl(ReplicaType replicaType, EntityType entityType, DBContext context) {
        Connection conn = null;
        // Each branch of getEntityConfig adds at most one config, so the loop below tries at most
        // one data source.
        Collection<EntityConfig> configs = getEntityConfig(replicaType, entityType, context);
        if (CollectionUtils.isEmpty(configs)) {
            LOG.error("No configuration entity:" + entityType +
                    " repType: " + replicaType + " dbContext: " + context);
            return null;
        }
        for (EntityConfig entityConfig : configs) {
            EntityStatus status = entityConfig.getStatus();
            // A config with no status, or whose status is inactive, is skipped.
            if (status == null || !status.isActive()) {
                continue;
            }

            DataSource ds = entityConfig.getDataSource();
            LOG.debug("Datasource: {}", ds);
            // Sources marked failed within the provider's recheck timeout are skipped without a
            // connection attempt; markAsFailed further down sets that mark.
            if (ds.hasFailedWithin(config.getLastFailedRecheckTimeout())) {
                // avoid connection if datasource has failed in some time
                LOG.info("Datasource recently failed. skipping.");
                continue;
            }

            // get retry config of entity over default provider one
            RetryConfig retryConfig = entityConfig.getRetryConfig() == null
                    ? config.getRetryConfig() : entityConfig.getRetryConfig();
            // retry enabled?
            boolean retryEnabled = retryConfig.isRetryEnabled();
            // maxRetry counts extra attempts: the loop continues while tryCount <= maxRetry, so
            // maxRetry 2 gives up to three attempts; with retry disabled the body runs exactly
            // once.
            int maxRetry = retryEnabled ? retryConfig.getMaxRetry() : 0;
            int waitTimeBeforeRetry = 0;
            int tryCount = 0;
            do {
                // The first attempt never sleeps; later waits come from getWaitTimeBeforeRetry,
                // fed the previous wait starting from 0, and a wait of 0 means no sleep.
                if (retryEnabled && waitTimeBeforeRetry > 0 && tryCount > 0) {
                    try {
                        Thread.sleep(waitTimeBeforeRetry);
                    } catch (Exception e) {
                        // An interrupted sleep is logged and the next attempt goes ahead.
                        LOG.warn("sleep interrupted." + e.getMessage(), e);
                    }
                }

                try {
                    conn = ds.getConnection();
                    if (conn != null) {
                        // Catalog, character set and isolation level are applied before the
                        // connection is returned; an SQLException from any of them lands in the
                        // catch block below.
                        setCatalogName(conn, entityType, replicaType, context);
                        setCharEncoding(conn, entityType, context);
                        conn.setTransactionIsolation(config.getTransactionIsolationLevel());
                        return conn;
                    }
                } catch (Exception ex) {
                    LOG.catching(ex);
                    // A connection whose session setup failed goes back to the pool.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (SQLException closeEx) {
                            LOG.catching(closeEx);
                        }
                        // Resetting conn to null lets the loop condition see that no connection
                        // was obtained, so another attempt can follow.
                        conn = null;
                    }
                    // Errors classed as connection problems mark the source as failed and end the
                    // retries for this config; NoSuchElementException and SQLTimeoutException keep
                    // retrying.
                    if (isConnectionProblemException(ex)) {
                        ds.markAsFailed();
                        break;
                    }
                }

                // The next wait is derived from the previous one by the retry config.
                waitTimeBeforeRetry = retryConfig.getWaitTimeBeforeRetry(waitTimeBeforeRetry);
                tryCount++;
            } while (conn == null && retryEnabled && tryCount <= maxRetry);
        }
        // Reached only when every config was skipped or all its attempts failed, so conn is null
        // here.
        return conn;
    }

    /**
     * NoSuchElementException, SQLTimeoutException and an SQLException whose cause is a
     * NoSuchElementException return false; every other exception, including other SQLExceptions
     * and non-SQL runtime errors, returns true.
     */
    private boolean isConnectionProblemException(Exception ex) {
        if (ex instanceof NoSuchElementException) {
            return false;
        } else if (ex instanceof SQLTimeoutException) {
            return false;
        } else if (!(ex instanceof SQLException)) {
            return true;
        } else {
            Throwable cause = ex.getCause();
            if (cause instanceof NoSuchElementException) {
                return false;
            }
        }
        return true;
    }

    private void setCatalogName(Connection conn, EntityType entityType, ReplicaType replicaType, DBContext context)
            throws SQLException {
        String catalogName = null;
        // Entity types not listed here, such as VCC_MAIN_RO, leave the connection's catalog
        // unchanged.
        switch (entityType) {
            case CUSTOMER_DB:
            case VCC_MAIN_DB:
            case VCC_MAIN_CUST_REPLICA:
                catalogName = vccDataSourceManager.getCatalogName(entityType, context);
                break;

            case SCC_CUSTOMER_DB:
            case SCC_DB:
                catalogName = sccDataSourceManager.getCatalogName(entityType, context, replicaType);
                break;

            default:
                break;
        }

        if (catalogName != null) {
            LOG.debug("catalogName: " + catalogName);
            conn.setCatalog(catalogName);
        }
    }

    protected void setCharEncoding(Connection conn, EntityType entityType, DBContext context) throws SQLException {
        // The encoding currently recorded in client info property "ch" is compared with the
        // target, so the SET statement runs only when the two differ.
        String currentCharEncoding = conn.getClientInfo("ch");
        String newCharEncoding;

        // Main-database types use the fixed legacy encoding, customer databases use their domain's
        // encoding, and every other type returns without changes; for CUSTOMER_DB the context must
        // carry a VCC domain id, since getAsLong is called directly.
        if (entityType == EntityType.VCC_MAIN_DB || entityType == EntityType.VCC_MAIN_CUST_REPLICA) {
            newCharEncoding = getMainDBOverrideCharEncoding();
        } else if (entityType == EntityType.CUSTOMER_DB) {
            newCharEncoding = vccDataSourceManager.getCustomerCharEncoding(context.getVccDomainId().getAsLong());
        } else {
            return;
        }

        if (Objects.equals(currentCharEncoding, newCharEncoding)) {
            LOG.debug("Using existing char set on the connection for entityType {}. "
                    + "current char set {}", entityType, currentCharEncoding);
        } else {
            if (LOG.isDebugEnabled()) {
                String dbName = "";
                LOG.debug("Changing the char set on the connection for entityType {}. current char set {} "
                        + "new char set {}, {}", entityType, currentCharEncoding, newCharEncoding, dbName);
            }
            String sql = String.format("set character_set_connection='%s'", newCharEncoding);
            // The statement is closed by try-with-resources; an SQLException propagates to the
            // retry handling in getSafeConnectionImpl.
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * Resolves the candidate config for one replica type; an empty list means no source exists,
     * which the caller logs as an error before returning null.
     */
    private Collection<EntityConfig> getEntityConfig(ReplicaType replicaType, EntityType entityType, DBContext context) {

        List<EntityConfig> configs = new ArrayList<EntityConfig>();
        // get db config for particular replica type
        switch (entityType) {
            case VCC_MAIN_DB:
                EntityConfig entityConfig = vccDataSourceManager.getMainDbEntityConfig(replicaType, false);
                if (entityConfig != null) {
                    configs.add(entityConfig);
                }
                break;

            case VCC_MAIN_CUST_REPLICA:
                EntityConfig customerEntityConfig = null;
                // The domain's own config is preferred; without one a random customer config is
                // used, and failing that the main DB config requested with true, the same call
                // VCC_MAIN_RO makes.
                if (context != null && context.getVccDomainId().isPresent()) {
                    customerEntityConfig = vccDataSourceManager.getEntityConfig(context.getVccDomainId().getAsLong(),
                            replicaType);
                }

                if (customerEntityConfig == null) {
                    // if none for the domain then pick a random customer db
                    customerEntityConfig = vccDataSourceManager.findRandomCustomerEntityConfig(replicaType);

                    // if no customer db then  get vcc main
                    if (customerEntityConfig == null) {
                        customerEntityConfig = vccDataSourceManager.getMainDbEntityConfig(replicaType, true);
                    }
                }
                if (customerEntityConfig != null) {
                    configs.add(customerEntityConfig);
                }

                break;

            case CUSTOMER_DB:
                EntityConfig customerDbConfig;
                // A null context yields an empty list, while a non-null context must carry a
                // domain id: getAsLong on an empty OptionalLong throws NoSuchElementException,
                // which getSafeConnection turns into null.
                if (context != null) {
                    customerDbConfig = vccDataSourceManager.getEntityConfig(context.getVccDomainId().getAsLong(),
                            replicaType);
                    if (customerDbConfig != null) {
                        configs.add(customerDbConfig);
                    }
                }
                break;

            case SCC_DB:
                EntityConfig sccMainDbEntityConfig = sccDataSourceManager.getMainDbEntityConfig(replicaType);
                if (sccMainDbEntityConfig != null) {
                    configs.add(sccMainDbEntityConfig);
                }
                break;

            case SCC_CUSTOMER_DB:
                if (context != null && context.getSccTenantId().isPresent()) {
                    EntityConfig sccCustomerDbConfig = sccDataSourceManager.getEntityConfig(
                            context.getSccTenantId().getAsLong(), replicaType);
                    if (sccCustomerDbConfig != null) {
                        configs.add(sccCustomerDbConfig);
                    }
                }
                break;

            case VCC_MAIN_RO:
                EntityConfig entityConfigRO = vccDataSourceManager.getMainDbEntityConfig(replicaType, true);
                if (entityConfigRO != null) {
                    configs.add(entityConfigRO);
                }
                break;

            default:
                // An unrecognised type throws here, and getSafeConnection turns that into a null
                // connection.
                throw new IllegalArgumentException("Unknown entity type: " + entityType);
        }

        return configs;
    }

    private String getMainDBOverrideCharEncoding() {
        return Constants.LEGACY_DB_CHAR_ENCODING;
    }
}
