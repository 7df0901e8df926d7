/*
 * Indexes data source configs by replica map, then entity type, then name. The constructor files
 * the configured main DB entries, and start queries for this data centre's customer servers and
 * for every domain's row. Lookups pick a config as the first main entry, by domain or at random,
 * and create its pool lazily under a lock, so a pool exists only once something asked for it; stop
 * closes just those. Customer catalog and encoding come from the domain rows, so start must run
 * before CUSTOMER_DB lookups.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.DataSource;
import com.syratec.foundation.db.DataSourceConfig;
import com.syratec.foundation.db.DataSourceFactory;
import com.syratec.foundation.db.ISQLDataEntity;
import com.syratec.foundation.db.RowData;
import com.syratec.foundation.db.SQLDataEntity;
import com.syratec.foundation.db.data.EntityConfig;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the main DB configs from {@link VCCDataSourceManagerConfig} and the customer data sources
 * of the configured data centre, loaded by start() from the read-only main DB, split into primary
 * and secondary maps by entity type and keyed by data source name.
 */
public class VCCDataSourceManager {
    private static final Logger LOG = LogManager.getLogger(VCCDataSourceManager.class);

    /**
     * Replica type picks one of the two maps; within it, entity type and then data source name
     * give the EntityConfig.
     */
    private final Map<EntityType, Map<String, EntityConfig>> primary = new ConcurrentHashMap<>();
    private final Map<EntityType, Map<String, EntityConfig>> secondary = new ConcurrentHashMap<>();
    /**
     * Each domain's row of LOAD_TENANT_DATASOURCES_QUERY: DS_NAME, DB_NAME and ALLOW_UTF8_STORAGE.
     */
    private final Map<Long, RowData> domains = new ConcurrentHashMap<>();

    private final VCCDataSourceManagerConfig config;
    private final ISQLDataEntity sqlDataEntity;
    private final DataSourceFactory dataSourceFactory;

    public VCCDataSourceManager(
            VCCDataSourceManagerConfig config,
            DataSourceProvider dataSourceProvider,
            DataSourceFactory dataSourceFactory) {
        this.config = config;
        this.dataSourceFactory = dataSourceFactory;
        // Queries in start go through this entity and so through the provider, with whatever
        // DBContext the calling thread has bound.
        sqlDataEntity = new SQLDataEntity(dataSourceProvider);
        // Main DB entries are filed at construction, so main lookups work before start; their
        // pools are not opened yet.
        config.getDataSourceConfigs().forEach(this::addEntityConfig);
    }

    /**
     * Loads the customer data sources of the data centre, each server that is not the primary
     * being the secondary, and the data source, database and UTF-8 flag of every domain.
     */
    public void start() {
        // Data source name to host:port of its primary server, from the data-centre query.
        Map<String, String> primaryServers = new HashMap<>();
        // Bound under DC_ID while the next query binds the same id under dataCenterId, so each key
        // must match that query's template name.
        sqlDataEntity.simpleSelect(Constants.LOAD_DC_DATASOURCES_QUERY,
                Collections.singletonMap("DC_ID", config.getDataCenterId()),
                row -> primaryServers.put(row.getString("DS_NAME"), getServer(row)));

        sqlDataEntity.simpleSelect(Constants.LOAD_DATASOURCES_QUERY,
                Collections.singletonMap("dataCenterId", config.getDataCenterId()), row -> {
                    String server = getServer(row);
                    DataSourceConfig dataSourceConfig = new DataSourceConfig();
                    dataSourceConfig.setName(row.getString("DS_NAME"));
                    // A server equal to the recorded primary for that name is PRIMARY; any other
                    // server, or a name the first query did not return, is SECONDARY. Example:
                    // with ds1's primary at db1:3306, rows for db1:3306 and db2:3306 give one
                    // PRIMARY and one SECONDARY entry.
                    dataSourceConfig.setReplicaType(server.equals(primaryServers.get(dataSourceConfig.getName()))
                            ? ReplicaType.PRIMARY : ReplicaType.SECONDARY);
                    dataSourceConfig.setType(EntityType.CUSTOMER_DB);
                    dataSourceConfig.setProperty("url", "jdbc:mysql://" + server + "/");
                    // Entries are keyed by name within their replica map, so a later row with the
                    // same name and replica replaces the earlier one.
                    addEntityConfig(dataSourceConfig);
                });

        // Each domain keeps its whole row under ID; a repeated ID keeps the last row.
        sqlDataEntity.simpleSelect(Constants.LOAD_TENANT_DATASOURCES_QUERY,
                Collections.singletonMap("allowUtf8Storage", Constants.ALLOW_UTF8_STORAGE),
                row -> domains.put(row.getLong("ID"), row));
        LOG.info("Loaded {} customer data sources and {} domains", primaryServers.size(), domains.size());
    }

    /**
     * Closes the pools opened so far.
     */
    public void stop() {
        // Configs whose pool was never created hold a null data source and are passed over.
        Stream.of(primary, secondary)
                .flatMap(map -> map.values().stream())
                .flatMap(configs -> configs.values().stream())
                .map(EntityConfig::getDataSource)
                .filter(Objects::nonNull)
                .forEach(DataSource::close);
    }

    /**
     * Takes whichever entry the map yields first, not one chosen by name; a type with no entries
     * gives null.
     */
    public EntityConfig getMainDbEntityConfig(ReplicaType replicaType, boolean readOnly) {
        Map<String, EntityConfig> configs = getConfigs(replicaType,
                readOnly ? EntityType.VCC_MAIN_RO : EntityType.VCC_MAIN_DB);
        return initDataSource(configs.values().stream().findFirst().orElse(null));
    }

    /**
     * Returns null for a domain that start() did not load.
     */
    public EntityConfig getEntityConfig(long domainId, ReplicaType replicaType) {
        RowData domain = domains.get(domainId);
        if (domain == null) {
            LOG.debug("Customer not found with domain id " + domainId);
            return null;
        }
        // A DS_NAME with no entry of this replica type gives null from get, which initDataSource
        // passes back.
        return initDataSource(getConfigs(replicaType, EntityType.CUSTOMER_DB).get(domain.getString("DS_NAME")));
    }

    public EntityConfig findRandomCustomerEntityConfig(ReplicaType replicaType) {
        // Copied into a list for index access; nextInt over the size gives each entry the same
        // chance.
        List<EntityConfig> configs = new ArrayList<>(getConfigs(replicaType, EntityType.CUSTOMER_DB).values());
        return configs.isEmpty() ? null
                : initDataSource(configs.get(ThreadLocalRandom.current().nextInt(configs.size())));
    }

    /**
     * Customer servers hold a replica of the main DB, so the replica has the main catalog.
     */
    public String getCatalogName(EntityType entityType, DBContext context) {
        switch (entityType) {
            case VCC_MAIN_DB:
            case VCC_MAIN_CUST_REPLICA:
                return config.getDefaultMainDbCatalog();
            case CUSTOMER_DB:
                // Needs a context whose domain id start loaded; otherwise getAsLong or the map
                // lookup throws.
                return domains.get(context.getVccDomainId().getAsLong()).getString("DB_NAME");
            // VCC_MAIN_RO and both SCC types are not listed and land here.
            default:
                throw new IllegalArgumentException("Unsupported entity type '" + entityType + "'");
        }
    }

    public String getCustomerCharEncoding(long domainId) {
        // A flag of 1 picks the default encoding and any other value the legacy one; for a domain
        // that start did not load, get returns null and this line throws.
        return domains.get(domainId).getLong("ALLOW_UTF8_STORAGE") == 1
                ? Constants.DEFAULT_DB_CHAR_ENCODING : Constants.LEGACY_DB_CHAR_ENCODING;
    }

    private static String getServer(RowData row) {
        // Example: DB_HOST db1 and DB_PORT 3306 give db1:3306, used both to compare with the
        // primary and to build the URL.
        return row.getString("DB_HOST") + ":" + row.getString("DB_PORT");
    }

    private void addEntityConfig(DataSourceConfig dataSourceConfig) {
        // computeIfAbsent creates the inner concurrent map on the first config of a type.
        getReplicationMap(dataSourceConfig.getReplicaType())
                .computeIfAbsent(dataSourceConfig.getType(), type -> new ConcurrentHashMap<>())
                .put(dataSourceConfig.getName(), new EntityConfig(dataSourceConfig));
    }

    private Map<String, EntityConfig> getConfigs(ReplicaType replicaType, EntityType entityType) {
        // A type with no entries gives an empty map, so callers need no null check.
        return getReplicationMap(replicaType).getOrDefault(entityType, Collections.emptyMap());
    }

    private Map<EntityType, Map<String, EntityConfig>> getReplicationMap(ReplicaType replicaType) {
        return replicaType == ReplicaType.PRIMARY ? primary : secondary;
    }

    /**
     * Creates the data source on first use and keeps it in the config.
     */
    private synchronized EntityConfig initDataSource(EntityConfig entityConfig) {
        // Synchronized on the manager, so two threads asking for the same new config create one
        // pool, not two; null passes straight through.
        if (entityConfig != null && entityConfig.getDataSource() == null) {
            // The pool stays in the EntityConfig for later lookups and for stop.
            entityConfig.setDataSource(dataSourceFactory.createDataSource(entityConfig.getDataSourceConfig()));
        }
        return entityConfig;
    }
}
