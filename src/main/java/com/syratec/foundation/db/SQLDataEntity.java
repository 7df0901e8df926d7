/*
 * Runs a select. It takes a connection for the query's entity type with PRIMARY_PREFERRED and the
 * thread's DBContext, turns each :[name] placeholder into ?, binds values by template position,
 * runs the query and hands each row to the consumer as a case-insensitive map. Connection,
 * statement and result set are closed before it returns, and SQL errors are logged and rethrown
 * unchecked.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs queries on connections taken from the provider for the query's entity type and the
 * {@link DBContext} bound to the current thread.
 */
public class SQLDataEntity implements ISQLDataEntity {
    private static final Logger LOG = LogManager.getLogger(SQLDataEntity.class);

    private final IDataSourceProvider dataSourceProvider;

    public SQLDataEntity(IDataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public void simpleSelect(Query query, Consumer<RowData> rowConsumer) {
        // With no values, each template binds null of its SQL type.
        simpleSelect(query, Collections.emptyMap(), rowConsumer);
    }

    @Override
    public void simpleSelect(Query query, Map<String, Object> values, Consumer<RowData> rowConsumer) {
        // With no context bound to the thread, the provider gets null.
        Connection conn = dataSourceProvider.getConnection(query.getEntityType(), ReadPreference.PRIMARY_PREFERRED,
                DBContext.get());
        if (conn == null) {
            throw new F9RuntimeException("No connection for query " + query.getName());
        }
        List<QueryParamTemplate> templates = query.getParamTemplates();
        // Naming conn as a resource closes it even when prepareStatement fails.
        try (Connection c = conn;
             PreparedStatement stmt = c.prepareStatement(query.getSql().replaceAll(":\\[\\w+\\]", "?"))) {
            for (int i = 0; i < templates.size(); i++) {
                stmt.setObject(i + 1, values.get(templates.get(i).getName()), templates.get(i).getSqlType());
            }
            // Zero is passed on too, which JDBC treats as no limit; only negative limits skip the
            // call.
            if (query.getLimit() >= 0) {
                stmt.setMaxRows(query.getLimit());
            }
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    // A fresh map per row, keyed by column label, so aliases are what RowData
                    // reads.
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int col = 1; col <= meta.getColumnCount(); col++) {
                        row.put(meta.getColumnLabel(col), rs.getObject(col));
                    }
                    rowConsumer.accept(new RowData(row));
                }
            }
        } catch (SQLException e) {
            LOG.error("Query " + query.getName() + " failed", e);
            // Only the message goes on; the stack trace is in the log line above.
            throw new F9RuntimeException("Query " + query.getName() + " failed: " + e.getMessage());
        }
    }
}
