/*
 * Carries an SCC tenant's id, org id and name, which toString prints, and the SCCDatabaseAccess
 * that serves it, null until one is set.
 */
package com.syratec.foundation.db.providers;

/**
 * An SCC tenant and the database access that serves it, null when none is loaded.
 */
public class SCCTenant {
    /**
     * Boxed, so the ids stay null until set.
     */
    private Long tenantId;
    private Long orgId;
    private String name;
    private SCCDatabaseAccess dbAccess;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SCCDatabaseAccess getDbAccess() {
        return dbAccess;
    }

    public void setDbAccess(SCCDatabaseAccess dbAccess) {
        this.dbAccess = dbAccess;
    }

    @Override
    public String toString() {
        return "SCCTenant [tenantId = " + tenantId + ", orgId = " + orgId + ", name = " + name + "]";
    }
}
