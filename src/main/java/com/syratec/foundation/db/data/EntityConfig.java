/*
 * Holds the settings for one database entity: its name, type, replica role, throttle, retry and
 * profiler settings, status, source configuration and the live data source. The DataSourceConfig
 * constructor copies only the name, replica type and type, so the throttle, retry and profiler
 * settings and the data source must be assigned separately before isValid returns true. The entity
 * name is copied into the current status object whenever it is set, so the config and a status
 * that exists at that moment report the same name.
 */
package com.syratec.foundation.db.data;

import com.syratec.foundation.db.DataSource;
import com.syratec.foundation.db.DataSourceConfig;

public class EntityConfig {

    private String entityName;
    private EntityType entityType;
    private ReplicaType replicaType;
    private ThrottleConfig throttleConfig;
    private RetryConfig retryConfig;
    private ProfilerConfig profilerConfig;
    private EntityStatus entityStatus;
    private DataSourceConfig dataSourceConfig;
    private DataSource dataSource;

    /**
     * A new status, built with true, is attached first so that setEntityName always has a status
     * to copy the name into.
     */
    public EntityConfig() {
        setEntityStatus(new EntityStatus(true));
    }

    public EntityConfig(DataSourceConfig dataSourceConfig) {
        // this() runs first so the status exists when setEntityName copies the name into it; the
        // argument must be non-null, since its getters are called directly.
        this();
        setEntityName(dataSourceConfig.getName());
        setReplicaType(dataSourceConfig.getReplicaType());
        setEntityType(dataSourceConfig.getType());
        setDataSourceConfig(dataSourceConfig);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
        // Only a status present at this moment gets the name; a status assigned later through
        // setStatus or setEntityStatus does not receive it, so assign the status before the name
        // when both change.
        if (getEntityStatus() != null) {
            getEntityStatus().setEntityName(entityName);
        }

    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public ReplicaType getReplicaType() {
        return replicaType;
    }

    public void setReplicaType(ReplicaType replicaType) {
        this.replicaType = replicaType;
    }

    public ThrottleConfig getThrottleConfig() {
        return throttleConfig;
    }

    public void setThrottleConfig(ThrottleConfig throttleConfig) {
        this.throttleConfig = throttleConfig;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public ProfilerConfig getProfilerConfig() {
        return profilerConfig;
    }

    public void setProfilerConfig(ProfilerConfig profilerConfig) {
        this.profilerConfig = profilerConfig;
    }

    /**
     * getStatus and setStatus are aliases that read and write the same entityStatus field as
     * getEntityStatus and setEntityStatus.
     */
    public EntityStatus getStatus() {
        return getEntityStatus();
    }

    public void setStatus(EntityStatus status) {
        setEntityStatus(status);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public EntityStatus getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(EntityStatus entityStatus) {
        this.entityStatus = entityStatus;
    }

    public DataSourceConfig getDataSourceConfig() {
        return dataSourceConfig;
    }

    public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
    }

    /**
     * True only when the name is non-empty and every other field except dataSourceConfig is
     * non-null; for example, a config built from a DataSourceConfig alone stays invalid until
     * throttle, retry, profiler and data source are all set.
     */
    public boolean isValid() {
        return !(entityName == null
                || entityName.isEmpty()
                || entityType == null
                || replicaType == null
                || throttleConfig == null
                || retryConfig == null
                || profilerConfig == null
                || entityStatus == null
                || dataSource == null);
    }
}
