package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;

import java.util.Properties;

/**
 * One data source: its name, replica and entity type, and its own pool properties, which
 * {@link DataSourceFactory} lays over the factory's defaults.
 */
public class DataSourceConfig {
    private String name;
    private ReplicaType replicaType;
    private EntityType type;
    /**
     * These values replace factory defaults of the same name, such as url or password.
     */
    private final Properties properties = new Properties();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReplicaType getReplicaType() {
        return replicaType;
    }

    public void setReplicaType(ReplicaType replicaType) {
        this.replicaType = replicaType;
    }

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    /**
     * Returns the live object, so edits reach any data source created from it afterwards.
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }
}
