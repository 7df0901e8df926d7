package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;

import java.util.List;

/**
 * A named SQL statement for one entity type. Each placeholder {@code :[name]} in the SQL is bound
 * from the parameter template at the same position; a limit of -1 means no limit.
 */
public class Query {
    private String name;
    private String sql;
    /**
     * -1 means no limit, because SQLDataEntity passes only limits of 0 and above to setMaxRows.
     */
    private int limit = -1;
    private EntityType entityType;
    /**
     * There is no default here. SQLDataEntity loops over this list, so it must be set, even if
     * only to an empty list.
     */
    private List<QueryParamTemplate> paramTemplates;

    public String getName() {
        return name;
    }

    public String getSql() {
        return sql;
    }

    public int getLimit() {
        return limit;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public List<QueryParamTemplate> getParamTemplates() {
        return paramTemplates;
    }

    /**
     * build returns the same instance each time, so builder calls made after build change the
     * built Query.
     */
    public static class Builder {
        private final Query query = new Query();

        public Builder name(String name) {
            query.name = name;
            return this;
        }

        public Builder sql(String sql) {
            query.sql = sql;
            return this;
        }

        public Builder limit(int limit) {
            query.limit = limit;
            return this;
        }

        public Builder entityType(EntityType entityType) {
            query.entityType = entityType;
            return this;
        }

        public Builder paramTemplates(List<QueryParamTemplate> paramTemplates) {
            query.paramTemplates = paramTemplates;
            return this;
        }

        public Query build() {
            return query;
        }
    }
}
