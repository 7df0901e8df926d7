package com.syratec.foundation.db.providers;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.DataSourceConfig;
import com.syratec.foundation.db.DataSourceFactory;
import com.syratec.foundation.db.ISQLDataEntity;
import com.syratec.foundation.db.RowData;
import com.syratec.foundation.db.SQLDataEntity;
import com.syratec.foundation.db.data.EntityConfig;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps per-tenant datasource configs for SCC customer databases, split into primary and secondary
 * maps by entity type, and refreshed from the database by loadTenantsAndDbAccess.
 */
public class SCCDataSourceManager {
    private static final Logger LOG = LogManager.getLogger(SCCDataSourceManager.class);

    /**
     * Keyed by the DB access id, so a row reloaded with the same id replaces the earlier entry.
     */
    private final ConcurrentHashMap<Long, SCCDatabaseAccess> dbAccesses = new ConcurrentHashMap<>();
    /**
     * Each refresh replaces a tenant's record, so a DB access loaded later reaches the tenant.
     */
    private final ConcurrentHashMap<Long, SCCTenant> tenants = new ConcurrentHashMap<>();
    // keep entity config maps for replicated entity types:
    private Map<EntityType, Map<Long, EntityConfig>> primary = new EnumMap<>(EntityType.class) ;
    private Map<EntityType, Map<Long, EntityConfig>> secondary = new EnumMap<>(EntityType.class) ;

    private ISQLDataEntity sqlDataEntity;
    private ScheduledExecutorService scheduledExecutorService;
    private final SCCDataSourceManagerConfig config;
    private DataSourceFactory dataSourceFactory;

    public SCCDataSourceManager(
            SCCDataSourceManagerConfig config,
            DataSourceProvider dataSourceProvider,
            DataSourceFactory dataSourceFactory) {
        this.config = config;
        this.dataSourceFactory = dataSourceFactory;
        sqlDataEntity = new SQLDataEntity(dataSourceProvider);
        loadInitialEntities();
    }

    // create initial datasources configs
    private void loadInitialEntities() {
        // Entries from static config get negative keys (-1, -2, ...), so they cannot collide with
        // DB access ids that are zero or positive.
        long systemDataSourceConfigId = -1;
        for (DataSourceConfig dataSourceConfig : config.getDataSourceConfigs()) {
            addEntityConfig(getReplicationMap(dataSourceConfig.getReplicaType()),
                    systemDataSourceConfigId, new EntityConfig(dataSourceConfig));
            // the entity config maps are keyed by long ids:
            // generate fake negative ids starting from -1 and decreasing.
            --systemDataSourceConfigId;
        }
    }

    /**
     * Returns null when the tenant is unknown or has no DB access. Unlike getCatalogName, this
     * never reloads tenants, so a tenant added after the last refresh is not found.
     */
    public EntityConfig getEntityConfig(Long tenantId, ReplicaType replicaType) {
        SCCTenant tenant = tenants.get(tenantId);
        if (tenant == null) {
            LOG.debug("Customer not found with scc tenant id " + tenantId);
            return null;
        }

        SCCDatabaseAccess dbAccess = tenant.getDbAccess();

        LOG.debug("getOrCreateEntityConfig called.");
        if (dbAccess == null) {
            LOG.error("Got call for DB entity config with null DB access!");
            return null;
        }

        // Looked up by getDbAccessId(), the key that processDatabaseAccess stores configs under.
        Map<Long, EntityConfig> configMap = getReplicationMap(replicaType).get(EntityType.SCC_CUSTOMER_DB);
        return initDataSource(configMap == null ? null : configMap.get(dbAccess.getDbAccessId()));
    }

    /**
     * Creates the datasource lazily on first use and caches it in the config; null input passes
     * through as null.
     */
    private EntityConfig initDataSource(EntityConfig entityConfig) {
        if(entityConfig != null && entityConfig.getDataSource() == null) {
            entityConfig.setDataSource(dataSourceFactory.createDataSource(entityConfig.getDataSourceConfig()));
        }
        return entityConfig;
    }

    /**
     * Any replica type other than PRIMARY or SECONDARY throws IllegalArgumentException.
     */
    private Map<EntityType, Map<Long, EntityConfig>> getReplicationMap(ReplicaType replicaType) {
        switch (replicaType) {
            case PRIMARY:
                return primary;
            case SECONDARY:
                return secondary;
            default:
                throw new IllegalArgumentException("Unsupported replication type '" + replicaType + "'");
        }
    }

    /**
     * Takes whichever SCC_DB config the map yields first. The map is a ConcurrentHashMap, so with
     * several such configs the choice follows hash order, not config order.
     */
    public EntityConfig getMainDbEntityConfig(ReplicaType replicaType) {
        Map<Long, EntityConfig> configMap = getReplicationMap(replicaType).get(EntityType.SCC_DB);
        return initDataSource(configMap != null && !configMap.isEmpty()
                ? configMap.values().stream().findFirst().get()
                : null );
    }

    public String getCatalogName(EntityType entityType, DBContext context, ReplicaType replicaType) {
        switch (entityType) {
            case SCC_DB:
                return config.getDefaultMainDbCatalog();
            case SCC_CUSTOMER_DB:
                // Reloads every tenant and DB access row on each SCC_CUSTOMER_DB call, before the
                // context is even checked.
                loadTenantsAndDbAccess();
                Preconditions.checkNotNull(context, "Context cannot be null for SCC_CUSTOMER_DB request");
                Preconditions.checkArgument(context.getSccTenantId().isPresent(), "SCC tenant id is not presetn");

                SCCTenant tenant = tenants.get(context.getSccTenantId().getAsLong());
                if (tenant == null) {
                    String msg = "Customer not found with scc tenant id " + context.getSccTenantId().getAsLong();
                    LOG.debug(msg);
                    throw new F9RuntimeException(msg);
                }

                SCCDatabaseAccess dbAccess = tenant.getDbAccess();
                if (dbAccess == null) {
                    LOG.warn("SCC DB Access data for Tenant ID {} is missing!", context.getSccTenantId().getAsLong());
                    return Constants.DEFAULT_SCC_MAIN_DB_CATALOG_NAME; // fall back to the default catalog name
                }
                // Any replica type other than PRIMARY gives the backup catalog.
                return replicaType.equals(ReplicaType.PRIMARY) ? dbAccess.getMasterCatalog() :  dbAccess.getBackupCatalog();
            default:
                throw new IllegalArgumentException("Unsupported entity type '" + entityType + "'");
        }
    }

    private String parseCatalogFromURI(URI uri) {
        // Strips only the leading slash of the path; for example "/db1" becomes "db1".
        return uri.getPath().replaceFirst("/", "");
    }

    private URI parseUriFromJdbcUrl(String jdbcUrl) {
        if (jdbcUrl != null && jdbcUrl.length() > 5) {
            // remove jdbc: prefix and parse as URI
            return URI.create(jdbcUrl.substring(5));
        }

        throw new F9RuntimeException(String.format("Unable to parse SCC customer DB URL: %s", jdbcUrl));
    }

    // Process one DB Access row record.
    // Parse JDBC URI to extract Host name and Catalog name.
    // If a record with such id already exists, it will be overwritten.
    private void processDatabaseAccess(RowData data) {
        SCCDatabaseAccess dbAccess = new SCCDatabaseAccess();
        dbAccess.setBackupURI(data.getString(SCCDatabaseAccess.BACKUP_URI));
        dbAccess.setDbAccessId(data.getLong(SCCDatabaseAccess.DB_ACCESS_ID));
        dbAccess.setDbPassword(data.getString(SCCDatabaseAccess.DB_PASSWORD));
        dbAccess.setDbUsername(data.getString(SCCDatabaseAccess.DB_USERNAME));
        dbAccess.setId(data.getLong(SCCDatabaseAccess.ID));
        dbAccess.setInitialSize(data.getLong(SCCDatabaseAccess.INITIAL_SIZE));
        dbAccess.setMasterLocation(data.getString(SCCDatabaseAccess.MASTER_LOCATION));
        dbAccess.setMasterURI(data.getString(SCCDatabaseAccess.MASTER_URI));
        dbAccess.setMaxActive(data.getLong(SCCDatabaseAccess.MAX_ACTIVE));
        dbAccess.setMaxIdle(data.getLong(SCCDatabaseAccess.MAX_IDLE));
        dbAccess.setMaxWait(data.getLong(SCCDatabaseAccess.MAX_WAIT));
        dbAccess.setMinIdle(data.getLong(SCCDatabaseAccess.MIN_IDLE));
        dbAccess.setRemoveAbandonedTimeout(data.getLong(SCCDatabaseAccess.REMOVE_ABANDONED_TIMEOUT));
        dbAccess.setUseRead(data.getLong(SCCDatabaseAccess.USE_READ));
        dbAccess.setUseReports(data.getLong(SCCDatabaseAccess.USE_REPORTS));
        dbAccess.setUseWrite(data.getLong(SCCDatabaseAccess.USE_WRITE));

        // Both master and backup URLs must parse, or the whole row fails and nothing of it is
        // stored.
        URI masterUri = parseUriFromJdbcUrl(dbAccess.getMasterURI());
        dbAccess.setMasterHost(masterUri.getHost());
        dbAccess.setMasterCatalog(parseCatalogFromURI(masterUri));

        URI backupUri = parseUriFromJdbcUrl(dbAccess.getBackupURI());
        dbAccess.setBackupHost(backupUri.getHost());
        dbAccess.setBackupCatalog(parseCatalogFromURI(backupUri));

        // master datasource is keyed by the db access id
        Long dbAccessId = dbAccess.getDbAccessId();
        // Host and URI must already be set above, because createDataSourceConfig reads them for
        // the name and url.
        EntityConfig masterEntityConfig = new EntityConfig(createDataSourceConfig(dbAccess, ReplicaType.PRIMARY));
        addEntityConfig(getReplicationMap(ReplicaType.PRIMARY), dbAccessId, masterEntityConfig);

        // backup datasource is keyed by the db access id
        EntityConfig backupEntityConfig = new EntityConfig(createDataSourceConfig(dbAccess, ReplicaType.SECONDARY));
        addEntityConfig(getReplicationMap(ReplicaType.SECONDARY), dbAccessId, backupEntityConfig);

        // Stored only after both configs are registered. A replaced config drops any datasource
        // made lazily for the old entry.
        dbAccesses.put(dbAccessId, dbAccess);
    }

    private void addEntityConfig(Map<EntityType, Map<Long, EntityConfig>> map,
                                 Long key, EntityConfig entityConfig) {
        // lock on the map because it is modified here
        synchronized (map) {
            // Creating the inner map has to happen under the lock, or two callers could each put a
            // fresh map and one would lose its entries.
            Map<Long, EntityConfig> entityConfigMap = map.get(entityConfig.getEntityType());
            if (entityConfigMap == null) {
                entityConfigMap = new ConcurrentHashMap<Long, EntityConfig>();
                map.put(entityConfig.getEntityType(), entityConfigMap);
            }
            entityConfigMap.put(key, entityConfig);
        }
    }

    private DataSourceConfig createDataSourceConfig(SCCDatabaseAccess dbAccess, ReplicaType replicaType) {
        // Build the datasource config for the given replica
        boolean isPrimary = replicaType.equals(ReplicaType.PRIMARY);

        DataSourceConfig dataSourceConfig = new DataSourceConfig();
        dataSourceConfig.setName(isPrimary ? dbAccess.getMasterHost() : dbAccess.getBackupHost());
        dataSourceConfig.setReplicaType(replicaType);
        // Type is SCC_CUSTOMER_DB, so these configs are filed under that entity type in the
        // replication maps.
        dataSourceConfig.setType(EntityType.SCC_CUSTOMER_DB);

        dataSourceConfig.setProperty("url", isPrimary ? dbAccess.getMasterURI() : dbAccess.getBackupURI());

        long initialSize = dbAccess.getInitialSize();
        // Zero or negative values are left out so the pool's default applies.
        if (initialSize > 0) {
            dataSourceConfig.setProperty("initialSize", String.valueOf(initialSize));
        }

        long maxActive = dbAccess.getMaxActive();
        // With initialSize 0 or below, any maxActive of 0 or more passes; for example initialSize
        // 5 and maxActive 3 skips maxTotal and only logs a warning.
        if (maxActive >= initialSize) {
            dataSourceConfig.setProperty("maxTotal", String.valueOf(maxActive));
        } else {
            LOG.warn("Bad configuration: maxActive < initialSize");
        }

        long minIdle = dbAccess.getMinIdle();
        // Zero is passed through here, unlike initialSize and removeAbandonedTimeout.
        if (minIdle >= 0) {
            dataSourceConfig.setProperty("minIdle", String.valueOf(minIdle));
        }

        long removeAbandonedTimeout = dbAccess.getRemoveAbandonedTimeout();
        if (removeAbandonedTimeout > 0) {
            dataSourceConfig.setProperty("removeAbandonedTimeout", String.valueOf(removeAbandonedTimeout));
        }
        return dataSourceConfig;
    }

    /**
     * Load tenant info and db access info for all tenants.
     *
     * @return always true
     */
    private boolean loadTenantsAndDbAccess() {
        LOG.debug("loadTenantsAndDbAccess() enter");
        loadDbAccess();
        for (SCCDatabaseAccess dbAccess : dbAccesses.values()) {
            LOG.info("Loaded DB access: {}", dbAccess);
        }

        loadTenants();
        for (SCCTenant sccTenant : tenants.values()) {
            LOG.info("Loaded tenant: {}", sccTenant);
        }

        LOG.debug("loadTenantsAndDbAccess() exit");

        return true;
    }

    /**
     * Load DB access data into {@code dbAccesses}.
     */
    void loadDbAccess() {
        sqlDataEntity.simpleSelect(Constants.LOAD_SCC_ACCESS_DB_QUERY, (RowData data) -> {
            // A row whose URLs do not parse is skipped, so the rows after it still load.
            try {
                processDatabaseAccess(data);
            } catch (F9RuntimeException | IllegalArgumentException e) {
                LOG.error("Skipped SCC DB access row {}: {}", data.getLong(SCCDatabaseAccess.ID), e.getMessage());
            }
        });
    }

    /**
     * Load tenant data into {@code tenants}.
     */
    void loadTenants() {
        sqlDataEntity.simpleSelect(Constants.LOAD_SCC_TENANTS_DB_QUERY, (RowData data) -> {
            // Add the tenant to the map.
            SCCTenant tenant = parseTenant(data);
            tenants.put(tenant.getTenantId(), tenant);
        });
    }

    // Process one TENANT row record. Check if we have DB Access data for that tenant,
    // if yes then set it in the tenant's record.
    // The code ignores if we have more than one tenant record with the same Tenant ID.
    // It assumes and relies upon the fact that DB Access IDs and Tenant IDs are unique.
    private SCCTenant parseTenant(RowData data) {
        Long tenantId = data.getLong("id");
        Long orgId = data.getLong("five9domainid");
        String name = data.getString("name");

        // A row's access id that is not loaded leaves the tenant with a null DB access; callers
        // then return null or fall back to DEFAULT_SCC_MAIN_DB_CATALOG_NAME.
        long accessId = data.getLong("dbAccessId");
        SCCDatabaseAccess dbAccess = dbAccesses.get(accessId);
        if (dbAccess == null) {
            LOG.warn("SCC DB Access data for Tenant ID {} is missing!", tenantId);
        }

        SCCTenant tenant = new SCCTenant();
        tenant.setTenantId(tenantId);
        tenant.setOrgId(orgId);
        tenant.setName(name);
        tenant.setDbAccess(dbAccess);

        LOG.info("Read SCC Tenant data for ID: {}", tenantId);
        return tenant;
    }

    public void start() {
        // The first scheduled run comes one full interval after start; the direct call below does
        // the initial load.
        if (config.isAutoUpdate()) {
            scheduledExecutorService = config.getAutoUpdateExecutor() != null
                    ? config.getAutoUpdateExecutor() : Executors.newScheduledThreadPool(1);

            // A failed refresh is logged, so it does not cancel the runs after it.
            scheduledExecutorService.scheduleAtFixedRate(() -> {
                try {
                    loadTenantsAndDbAccess();
                } catch (RuntimeException e) {
                    LOG.catching(e);
                }
            },
                    config.getAutoUpdateInterval(),
                    config.getAutoUpdateInterval(),
                    TimeUnit.SECONDS);
        }
        loadTenantsAndDbAccess();
    }

    /**
     * Shuts down the scheduler that start() made for itself; a configured executor is left to its
     * owner.
     */
    public void stop() {
        if (scheduledExecutorService != null && scheduledExecutorService != config.getAutoUpdateExecutor()) {
            scheduledExecutorService.shutdownNow();
        }
    }
}
