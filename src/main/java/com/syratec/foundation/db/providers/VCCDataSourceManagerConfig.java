package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DataSourceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for VCCDataSourceManager; they are read in its constructor and in start().
 */
public class VCCDataSourceManagerConfig {
    /**
     * The static data sources: VCC_MAIN_DB and VCC_MAIN_RO, each PRIMARY or SECONDARY.
     */
    private List<DataSourceConfig> dataSourceConfigs = new ArrayList<>();
    /**
     * Customer data sources are loaded for the servers of this data centre.
     */
    private long dataCenterId;
    /**
     * The main DB's catalog, also on the customer servers' replicas.
     */
    private String defaultMainDbCatalog = Constants.DEFAULT_MAIN_DB_CATALOG_NAME;

    /**
     * Returns the list itself, not a copy; TestDB.config() adds entries to it, and tests change
     * their properties before the manager is built.
     */
    public List<DataSourceConfig> getDataSourceConfigs() {
        return dataSourceConfigs;
    }

    /**
     * Replaces the whole list; a null passed here is kept as it is.
     */
    public void setDataSourceConfigs(List<DataSourceConfig> dataSourceConfigs) {
        this.dataSourceConfigs = dataSourceConfigs;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getDefaultMainDbCatalog() {
        return defaultMainDbCatalog;
    }

    public void setDefaultMainDbCatalog(String defaultMainDbCatalog) {
        this.defaultMainDbCatalog = defaultMainDbCatalog;
    }
}
