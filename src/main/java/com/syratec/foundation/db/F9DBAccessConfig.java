/*
 * Holds the settings that F9DBAccess is built from: the key file path, shared pool defaults,
 * provider settings, and for each of VCC and SCC an enabled flag plus its data source manager
 * config. It has plain getters and setters, and no value is checked here.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.providers.DataSourceProviderConfig;
import com.syratec.foundation.db.providers.SCCDataSourceManagerConfig;
import com.syratec.foundation.db.providers.VCCDataSourceManagerConfig;

/**
 * Settings for F9DBAccess. Every "password" property in it is encrypted with the key file.
 */
public class F9DBAccessConfig {
    private String keyFilePath;
    /**
     * DataSourceFactory accepts a null config and then uses only each data source's own
     * properties.
     */
    private DataSourceFactoryConfig dataSourceFactoryConfig;
    /**
     * Preset with its own defaults, a 30000 ms failed recheck and read committed isolation, so
     * only changes need setting.
     */
    private DataSourceProviderConfig dataSourceProviderConfig = new DataSourceProviderConfig();
    /**
     * The enabled flag and the manager config of each side are set separately; the example sets
     * both for VCC and for SCC.
     */
    private boolean vccDBAccessEnabled;
    /**
     * VCCDataSourceManager reads its data centre id, its default main catalog and its main DB data
     * source configs.
     */
    private VCCDataSourceManagerConfig vccDataSourceManagerConfig;
    private boolean sccDBAccessEnabled;
    private SCCDataSourceManagerConfig sccDataSourceManagerConfig;

    public String getKeyFilePath() {
        return keyFilePath;
    }

    public void setKeyFilePath(String keyFilePath) {
        this.keyFilePath = keyFilePath;
    }

    public DataSourceFactoryConfig getDataSourceFactoryConfig() {
        return dataSourceFactoryConfig;
    }

    public void setDataSourceFactoryConfig(DataSourceFactoryConfig dataSourceFactoryConfig) {
        this.dataSourceFactoryConfig = dataSourceFactoryConfig;
    }

    public DataSourceProviderConfig getDataSourceProviderConfig() {
        return dataSourceProviderConfig;
    }

    public void setDataSourceProviderConfig(DataSourceProviderConfig dataSourceProviderConfig) {
        this.dataSourceProviderConfig = dataSourceProviderConfig;
    }

    public boolean isVccDBAccessEnabled() {
        return vccDBAccessEnabled;
    }

    public void setVccDBAccessEnabled(boolean vccDBAccessEnabled) {
        this.vccDBAccessEnabled = vccDBAccessEnabled;
    }

    public VCCDataSourceManagerConfig getVccDataSourceManagerConfig() {
        return vccDataSourceManagerConfig;
    }

    public void setVccDataSourceManagerConfig(VCCDataSourceManagerConfig vccDataSourceManagerConfig) {
        this.vccDataSourceManagerConfig = vccDataSourceManagerConfig;
    }

    public boolean isSccDBAccessEnabled() {
        return sccDBAccessEnabled;
    }

    public void setSccDBAccessEnabled(boolean sccDBAccessEnabled) {
        this.sccDBAccessEnabled = sccDBAccessEnabled;
    }

    public SCCDataSourceManagerConfig getSccDataSourceManagerConfig() {
        return sccDataSourceManagerConfig;
    }

    public void setSccDataSourceManagerConfig(SCCDataSourceManagerConfig sccDataSourceManagerConfig) {
        this.sccDataSourceManagerConfig = sccDataSourceManagerConfig;
    }
}
