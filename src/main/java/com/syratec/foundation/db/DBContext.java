package com.syratec.foundation.db;

import java.util.OptionalLong;

/**
 * Says whose database a request is for: a VCC domain, an SCC tenant or both. One context can be
 * bound to the current thread.
 */
public class DBContext {
    /**
     * Each thread sees only its own context. A context stays bound to the thread until clear() or
     * another set().
     */
    private static final ThreadLocal<DBContext> CURRENT = new ThreadLocal<>();

    private final OptionalLong vccDomainId;
    private final OptionalLong sccTenantId;

    /**
     * @param vccDomainId the domain, or null for none
     * @param sccTenantId the tenant, or null for none
     */
    public DBContext(Long vccDomainId, Long sccTenantId) {
        // A null id becomes empty, so neither getter ever returns null.
        this.vccDomainId = vccDomainId == null ? OptionalLong.empty() : OptionalLong.of(vccDomainId);
        this.sccTenantId = sccTenantId == null ? OptionalLong.empty() : OptionalLong.of(sccTenantId);
    }

    /**
     * Returns null when nothing is bound to this thread.
     */
    public static DBContext get() {
        return CURRENT.get();
    }

    public static void set(DBContext context) {
        CURRENT.set(context);
    }

    public static void clear() {
        CURRENT.remove();
    }

    public OptionalLong getVccDomainId() {
        return vccDomainId;
    }

    public OptionalLong getSccTenantId() {
        return sccTenantId;
    }

    @Override
    public String toString() {
        return "DBContext [vccDomainId=" + vccDomainId + ", sccTenantId=" + sccTenantId + "]";
    }
}
