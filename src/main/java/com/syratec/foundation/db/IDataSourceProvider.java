package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Connection;

/**
 * Hands out connections by entity type, read preference and context.
 */
public interface IDataSourceProvider {
    /**
     * @return the connection, or null if none could be obtained
     */
    Connection getConnection(EntityType entityType, ReadPreference preference, DBContext context);
}
