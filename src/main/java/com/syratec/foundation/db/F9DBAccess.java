/*
 * Wires the database access stack from one configuration object. The constructor first rewrites
 * every configured password in place with its decrypted form. It then builds a data source
 * provider and factory, attaches the VCC and SCC data source managers when those accesses are
 * enabled, and wraps the provider in an SQLDataEntity. start and stop delegate to the provider,
 * and callers either take connections directly or run a function against the SQLDataEntity with a
 * DBContext installed for that call.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.providers.DataSourceProvider;
import com.syratec.foundation.db.providers.SCCDataSourceManager;
import com.syratec.foundation.db.providers.VCCDataSourceManager;

import java.sql.Connection;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class F9DBAccess {
    private static final Logger LOG = LogManager.getLogger(F9DBAccess.class);

    private F9DBAccessConfig config;

    private DataSourceProvider dataSourceProvider;

    private DataSourceFactory dataSourceFactory;

    private SQLDataEntity sqlDataEntity;

    /**
     * Decryption must come before initInternals, because the factory and managers are built from
     * the same config objects whose Properties hold the passwords.
     */
    public F9DBAccess(F9DBAccessConfig config) {
        this.config = config;
        decryptPassword();
        initInternals();
    }

    private void decryptPassword() {

        String passwordProperty = "password";
        // One decryptor, built from the configured key file, is reused for every password.
        PasswordDecryptor passwordDecryptor = new PasswordDecryptor(config.getKeyFilePath());

        // Each section is optional and skipped here when null. initInternals, however, rejects a
        // missing manager section when its access is enabled.
        if (config.getDataSourceFactoryConfig() != null) {
            DataSourceFactoryConfig dataSourceFactoryConfig = config.getDataSourceFactoryConfig();

            dataSourceFactoryConfig.getDefaultProperties()
                    .setProperty(
                            passwordProperty,
                            passwordDecryptor
                                    .decryptPassword(dataSourceFactoryConfig
                                            .getDefaultProperties().getProperty(passwordProperty))
                    );
        }

        if (config.getVccDataSourceManagerConfig() != null) {
            setDecryptedPassword(config.getVccDataSourceManagerConfig().getDataSourceConfigs(), passwordProperty, passwordDecryptor);
        }

        if (config.getSccDataSourceManagerConfig() != null) {
            setDecryptedPassword(config.getSccDataSourceManagerConfig().getDataSourceConfigs(), passwordProperty, passwordDecryptor);
        }
    }

    /**
     * Overwrites the password property of each data source config in the list with its decrypted
     * value. A null list would fail on forEach.
     */
    private void setDecryptedPassword(List<DataSourceConfig> dataSourceConfigs, String propertyName, PasswordDecryptor passwordDecryptor) {
        dataSourceConfigs.forEach(
                dataSourceConfig -> dataSourceConfig.getProperties()
                        .setProperty(
                                propertyName,
                                passwordDecryptor.decryptPassword(dataSourceConfig.getProperties().getProperty(propertyName))));
    }

    private void initInternals() {
        // The provider is created first because each manager receives it and is then registered on
        // it.
        this.dataSourceProvider = new DataSourceProvider(config.getDataSourceProviderConfig());

        this.dataSourceFactory = new DataSourceFactory(config.getDataSourceFactoryConfig());

        // Enabling an access without its manager configuration fails construction with
        // F9RuntimeException instead of leaving the provider without that manager.
        if (config.isVccDBAccessEnabled()) {
            if (config.getVccDataSourceManagerConfig() == null) {
                throw new F9RuntimeException("Missing VCC Datasource manager configuration while VCC access is enabled");
            }
            this.dataSourceProvider.setVccDataSourceManager(
                    new VCCDataSourceManager(config.getVccDataSourceManagerConfig(), dataSourceProvider, dataSourceFactory));
        }

        if (config.isSccDBAccessEnabled()) {
            if (config.getSccDataSourceManagerConfig() == null) {
                throw new F9RuntimeException("Missing SCC Datasource manager configuration while SCC access is enabled");
            }
            this.dataSourceProvider.setSccDataSourceManager(
                    new SCCDataSourceManager(config.getSccDataSourceManagerConfig(), dataSourceProvider, dataSourceFactory));
        }

        // Created last, so it receives the provider with its managers already set.
        this.sqlDataEntity = new SQLDataEntity(dataSourceProvider);
    }

    public void start() {
        dataSourceProvider.start();
    }

    public void stop() {
        dataSourceProvider.stop();
    }

    public SQLDataEntity getSqlDataEntity() {
        return sqlDataEntity;
    }

    public Connection getConnection(EntityType entityType, ReadPreference readPreference, DBContext context) {
        return dataSourceProvider.getConnection(entityType, readPreference, context);
    }

    /**
     * Swaps in the given DBContext for the command and restores the previous one in finally, so
     * the old context returns even when the command throws. Nested execute calls therefore fall
     * back to the outer context. If no context was set before, the context is left cleared.
     */
    public <R> R execute(DBContext context, Function<SQLDataEntity, R> command) {
        DBContext oldContext = DBContext.get();
        DBContext.set(context);
        try {
            return command.apply(sqlDataEntity);
        } finally {
            DBContext.clear();
            if (oldContext != null) {
                DBContext.set(oldContext);
            }
        }
    }
}
