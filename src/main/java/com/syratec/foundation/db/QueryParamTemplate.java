package com.syratec.foundation.db;

/**
 * A query parameter: the name its value is given under and its SQL type from {@link java.sql.Types}.
 */
public class QueryParamTemplate {
    private final String name;
    /**
     * Passed to setObject as the target type, so a null value is still bound with a type.
     */
    private final int sqlType;

    public QueryParamTemplate(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }
}
