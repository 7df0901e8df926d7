/*
 * Carries one SCC database access record from a query row to the connection pools.
 * SCCDataSourceManager reads each column named by the constants below from a RowData and fills the
 * fields through the setters. It then derives host and catalog for master and backup from the two
 * JDBC URLs and turns the record into one PRIMARY and one SECONDARY data source config keyed by
 * dbAccessId. Pool sizes and the timeout become pool properties only when they pass range checks,
 * and toString feeds the "Loaded DB access" log lines.
 */
package com.syratec.foundation.db.providers;

/**
 * Represents configuration of an SCC Database.
 */
public class SCCDatabaseAccess {

    /**
     * Column for the row id.
     */
    public static final String ID = "id";
    /**
     * Tenant rows name their record by a column with this same name, and the manager keys both
     * replica configs and its record map by this value, so a later row with the same value
     * replaces the earlier one.
     */
    public static final String DB_ACCESS_ID = "dbAccessId";
    public static final String MASTER_URI = "masterURI";
    public static final String BACKUP_URI = "backupURI";
    public static final String DB_USERNAME = "dbUsername";
    public static final String DB_PASSWORD = "dbPassword";

    /**
     * Sent to the pool as maxTotal only when it is not below initialSize; e.g. maxActive 5 with
     * initialSize 10 is logged as bad configuration and left out.
     */
    public static final String MAX_ACTIVE = "maxActive";
    public static final String MAX_IDLE = "maxIdle";

    /**
     * Sent as initialSize only when positive, so 0 sends nothing.
     */
    public static final String INITIAL_SIZE = "initialSize";
    public static final String MAX_WAIT = "maxWait";
    /**
     * Sent as minIdle when zero or more, so 0 is passed on but a negative value is not.
     */
    public static final String MIN_IDLE = "minIdle";

    public static final String USE_WRITE = "useWrite";
    public static final String USE_READ = "useRead";
    public static final String USE_REPORTS = "useReports";
    public static final String MASTER_LOCATION = "masterLocation";

    /**
     * Sent as removeAbandonedTimeout only when positive.
     */
    public static final String REMOVE_ABANDONED_TIMEOUT = "removeAbandonedTimeout";

    /**
     * Row id, separate from dbAccessId; the manager names a skipped row by this value in its error
     * log.
     */
    private long id;

    private long dbAccessId;
    /**
     * Copied unchanged into the PRIMARY config's "url" property; the host and catalog below are
     * set by the manager after it parses this URL, not by this class.
     */
    private String masterURI;
    // added from masterURI:
    private String masterHost;
    /**
     * Path of the parsed URL with its first slash removed, e.g. "/cat" becomes "cat";
     * getCatalogName returns it for PRIMARY requests, and masterHost names the PRIMARY data source
     * config.
     */
    private String masterCatalog;

    private String backupURI;
    // added from backupURI
    private String backupHost;
    /**
     * Derived the same way from backupURI and returned for every non-PRIMARY catalog request;
     * backupHost names the SECONDARY config.
     */
    private String backupCatalog;

    private String dbUsername;
    private String dbPassword;

    private long maxActive;
    private long maxIdle;
    private long initialSize;
    private long maxWait;
    private long minIdle;

    private long useWrite;
    private long useRead;
    private long useReports;
    private String masterLocation;

    private long removeAbandonedTimeout;

    /**
     * transient keeps it out of default Java serialization; toString leaves it out as well.
     */
    private transient long lastUpdatedTime;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Host and catalog fields are left out. The password is
        // printed only as whether it is set, never its value, which keeps it out of the "Loaded DB
        // access" log lines.
        builder.append("SCCDatabaseAccess [id = ");
        builder.append(id);
        builder.append(", dbAccessId = ");
        builder.append(dbAccessId);
        builder.append(", masterURI = ");
        builder.append(masterURI);
        builder.append(", backupURI = ");
        builder.append(backupURI);
        builder.append(", dbUsername = ");
        builder.append(dbUsername);
        builder.append(", dbPassword = ");
        builder.append(dbPassword != null);
        builder.append(", maxActive = ");
        builder.append(maxActive);
        builder.append(", maxIdle = ");
        builder.append(maxIdle);
        builder.append(", initialSize = ");
        builder.append(initialSize);
        builder.append(", maxWait = ");
        builder.append(maxWait);
        builder.append(", minIdle = ");
        builder.append(minIdle);
        builder.append(", useWrite = ");
        builder.append(useWrite);
        builder.append(", useRead = ");
        builder.append(useRead);
        builder.append(", useReports = ");
        builder.append(useReports);
        builder.append(", masterLocation = ");
        builder.append(masterLocation);
        builder.append(", removeAbandonedTimeout = ");
        builder.append(removeAbandonedTimeout);
        builder.append("]");
        return builder.toString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * getEntityConfig looks up a tenant's data source configs by this value.
     */
    public long getDbAccessId() {
        return dbAccessId;
    }

    public void setDbAccessId(long dbAccessId) {
        this.dbAccessId = dbAccessId;
    }

    public String getMasterURI() {
        return masterURI;
    }

    public void setMasterURI(String masterURI) {
        this.masterURI = masterURI;
    }

    public String getMasterHost() {
        return masterHost;
    }

    public void setMasterHost(String masterHost) {
        this.masterHost = masterHost;
    }

    public String getMasterCatalog() {
        return masterCatalog;
    }

    public void setMasterCatalog(String masterCatalog) {
        this.masterCatalog = masterCatalog;
    }

    public String getBackupURI() {
        return backupURI;
    }

    public void setBackupURI(String backupURI) {
        this.backupURI = backupURI;
    }

    public String getBackupHost() {
        return backupHost;
    }

    public void setBackupHost(String backupHost) {
        this.backupHost = backupHost;
    }

    public String getBackupCatalog() {
        return backupCatalog;
    }

    public void setBackupCatalog(String backupCatalog) {
        this.backupCatalog = backupCatalog;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public long getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(long maxActive) {
        this.maxActive = maxActive;
    }

    public long getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(long maxIdle) {
        this.maxIdle = maxIdle;
    }

    public long getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(long initialSize) {
        this.initialSize = initialSize;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public long getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(long minIdle) {
        this.minIdle = minIdle;
    }

    public long getUseWrite() {
        return useWrite;
    }

    public void setUseWrite(long useWrite) {
        this.useWrite = useWrite;
    }

    public long getUseRead() {
        return useRead;
    }

    public void setUseRead(long useRead) {
        this.useRead = useRead;
    }

    public long getUseReports() {
        return useReports;
    }

    public void setUseReports(long useReports) {
        this.useReports = useReports;
    }

    public String getMasterLocation() {
        return masterLocation;
    }

    public void setMasterLocation(String masterLocation) {
        this.masterLocation = masterLocation;
    }

    public long getRemoveAbandonedTimeout() {
        return removeAbandonedTimeout;
    }

    public void setRemoveAbandonedTimeout(long removeAbandonedTimeout) {
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }
}
