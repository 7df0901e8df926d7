package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;

import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes DBCP2 pools from the factory's default properties overlaid by a data source's own.
 */
public class DataSourceFactory {
    private static final Logger LOG = LogManager.getLogger(DataSourceFactory.class);

    private final DataSourceFactoryConfig config;

    /**
     * @param config may be null, then each data source takes only its own properties
     */
    public DataSourceFactory(DataSourceFactoryConfig config) {
        this.config = config;
    }

    public DataSource createDataSource(DataSourceConfig dataSourceConfig) {
        // A fresh Properties object is used on each call, so neither config's properties are
        // changed.
        Properties properties = new Properties();
        if (config != null) {
            properties.putAll(config.getDefaultProperties());
        }
        // These are put after the defaults so the data source's own values win, for example its
        // own password.
        properties.putAll(dataSourceConfig.getProperties());
        LOG.debug("Creating data source {}", dataSourceConfig.getName());
        try {
            return new DataSource(dataSourceConfig.getName(), BasicDataSourceFactory.createDataSource(properties));
        } catch (Exception e) {
            throw new F9RuntimeException("Cannot create data source " + dataSourceConfig.getName() + ": " + e);
        }
    }
}
