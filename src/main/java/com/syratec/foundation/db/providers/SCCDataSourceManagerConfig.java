/*
 * Holds the settings SCCDataSourceManager reads: the fixed data source configs it registers when
 * built, whether start() schedules a repeating tenant and DB access reload, the executor and
 * interval for that reload, and the catalog name returned for SCC_DB.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DataSourceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class SCCDataSourceManagerConfig {
    /**
     * Read only in the manager's constructor, where each entry gets a negative key from -1
     * downward, so a list changed later does not reach a manager already built.
     */
    private List<DataSourceConfig> dataSourceConfigs = new ArrayList<>();
    private boolean autoUpdate;
    /**
     * When null, start() makes its own one-thread scheduler, which stop() shuts down; a supplied
     * executor is left running by stop().
     */
    private ScheduledExecutorService autoUpdateExecutor;
    /**
     * Used as both the initial delay and the period, in seconds; start() also loads once itself,
     * so the first scheduled reload comes one interval later.
     */
    private int autoUpdateInterval = 300; // 5 min for autoupdate
    /**
     * Returned for SCC_DB catalog requests. getCatalogName falls back to
     * DEFAULT_SCC_MAIN_DB_CATALOG_NAME for a tenant with no DB access, not to this value.
     */
    private String defaultMainDbCatalog = Constants.DEFAULT_SCC_MAIN_DB_CATALOG_NAME;

    public String getDefaultMainDbCatalog() {
        return defaultMainDbCatalog;
    }

    public void setDefaultMainDbCatalog(String defaultMainDbCatalog) {
        this.defaultMainDbCatalog = defaultMainDbCatalog;
    }

    public List<DataSourceConfig> getDataSourceConfigs() {
        return dataSourceConfigs;
    }

    public void setDataSourceConfigs(List<DataSourceConfig> dataSourceConfigs) {
        this.dataSourceConfigs = dataSourceConfigs;
    }

    public ScheduledExecutorService getAutoUpdateExecutor() {
        return autoUpdateExecutor;
    }

    public void setAutoUpdateExecutor(ScheduledExecutorService autoUpdateExecutor) {
        this.autoUpdateExecutor = autoUpdateExecutor;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public int getAutoUpdateInterval() {
        return autoUpdateInterval;
    }

    public void setAutoUpdateInterval(int autoUpdateInterval) {
        this.autoUpdateInterval = autoUpdateInterval;
    }
}
