package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.data.RetryConfig;

import java.sql.Connection;

/**
 * Settings for DataSourceProvider.
 */
public class DataSourceProviderConfig {
    /**
     * Milliseconds that a data source marked failed is skipped.
     */
    private long lastFailedRecheckTimeout = 30000;
    /**
     * Used for entities that have no retry config of their own; never null.
     */
    private RetryConfig retryConfig = new RetryConfig();
    /**
     * A java.sql.Connection level constant, read committed unless set.
     */
    private int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

    public long getLastFailedRecheckTimeout() {
        return lastFailedRecheckTimeout;
    }

    public void setLastFailedRecheckTimeout(long lastFailedRecheckTimeout) {
        this.lastFailedRecheckTimeout = lastFailedRecheckTimeout;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        // Null is replaced with defaults, so getRetryConfig never returns null.
        this.retryConfig = retryConfig == null ? new RetryConfig() : retryConfig;
    }

    public int getTransactionIsolationLevel() {
        return transactionIsolationLevel;
    }

    public void setTransactionIsolationLevel(int transactionIsolationLevel) {
        this.transactionIsolationLevel = transactionIsolationLevel;
    }
}
