package com.syratec.foundation.db;

import java.util.Properties;

/**
 * Pool properties shared by every data source, such as username, password and maxWaitMillis.
 */
public class DataSourceFactoryConfig {
    /**
     * The factory copies these before each data source's own properties are laid over them.
     */
    private Properties defaultProperties = new Properties();

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public void setDefaultProperties(Properties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }
}
