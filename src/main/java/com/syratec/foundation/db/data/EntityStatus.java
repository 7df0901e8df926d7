/*
 * Holds an active flag fixed at construction and a settable entity name.
 */
package com.syratec.foundation.db.data;

/**
 * Whether an entity may hand out connections.
 */
public class EntityStatus {
    /**
     * Final, so a change of state means a new EntityStatus.
     */
    private final boolean active;
    private String entityName;

    public EntityStatus(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
