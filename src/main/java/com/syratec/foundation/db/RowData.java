/*
 * Wraps one row's column map and reads values as strings or longs, giving null for an absent
 * column or an SQL null.
 */
package com.syratec.foundation.db;

import java.util.Map;

/**
 * One result row, read by column label in any case.
 */
public class RowData {
    /**
     * SQLDataEntity fills this as a case-insensitive TreeMap, which makes lookup by label ignore
     * case.
     */
    private final Map<String, Object> values;

    public RowData(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }
}
