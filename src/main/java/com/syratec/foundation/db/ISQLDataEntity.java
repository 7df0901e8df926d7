package com.syratec.foundation.db;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs queries and hands each row to a consumer.
 */
public interface ISQLDataEntity {
    /**
     * Runs with an empty value map, so any parameter of the query is bound as NULL.
     */
    void simpleSelect(Query query, Consumer<RowData> rowConsumer);

    /**
     * @param values the parameter values by template name
     */
    void simpleSelect(Query query, Map<String, Object> values, Consumer<RowData> rowConsumer);
}
