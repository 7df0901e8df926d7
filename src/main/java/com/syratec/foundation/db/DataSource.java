/*
 * Wraps a DBCP2 pool under a name and records when it was last marked failed, so that callers can
 * skip it for a while. hasFailedWithin reads that time, and close shuts the pool, logging a
 * failure instead of throwing.
 */
package com.syratec.foundation.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pool of connections to one server that remembers when it was last marked failed.
 */
public class DataSource {
    private static final Logger LOG = LogManager.getLogger(DataSource.class);

    private final String name;
    private final BasicDataSource pool;
    /**
     * Epoch millis of the last markAsFailed; 0 means never, and volatile lets other threads see
     * the mark.
     */
    private volatile long failedTime;

    public DataSource(String name, BasicDataSource pool) {
        this.name = name;
        this.pool = pool;
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    public void markAsFailed() {
        failedTime = System.currentTimeMillis();
    }

    /**
     * Example: marked at 1000 and now 1500, millis 1000 gives true; at 2000 it gives false.
     */
    public boolean hasFailedWithin(long millis) {
        return failedTime > 0 && System.currentTimeMillis() - failedTime < millis;
    }

    public void close() {
        try {
            pool.close();
        } catch (SQLException e) {
            LOG.warn("Closing data source " + name + " failed", e);
        }
    }

    @Override
    public String toString() {
        return "DataSource [" + name + ", " + pool.getUrl() + "]";
    }
}
