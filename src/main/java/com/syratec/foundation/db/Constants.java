/*
 * Holds shared configuration keys, charset names, catalog names and a set of prebuilt named
 * queries that look up data sources, tenants and per-customer charset flags. Each query pairs a
 * private SQL string containing :[name] placeholders with a public Query built once during class
 * initialization by a private factory method. That method attaches parameter templates whose names
 * and JDBC types match those placeholders. Every factory sets the same limit(-1) and
 * EntityType.VCC_MAIN_RO, and the private constructor keeps the class from being instantiated.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {
    private Constants() {
    }
    /**
     * Shares its name with the ALLOW_UTF8_STORAGE column alias of the charset queries. Those
     * queries do not read this constant; they take the bit position through the allowUtf8Storage
     * parameter.
     */
    public static final int ALLOW_UTF8_STORAGE = 50;

    public static final String CUSTOMER_DB_NAME = "customerDB-databaseName";
    public static final String CUSTOMER_DB_DATA_SOURCE_NAME = "customerDB-dataSourceName";

    public static final String DEFAULT_DB_CHAR_ENCODING = "utf8";
    public static final String LEGACY_DB_CHAR_ENCODING="latin1";

    public static final String WAIT_FOR_DB_REPLICATION_DELAY_CONFIG = "WAIT_FOR_DB_REPLICATION_DELAY_CONFIG";
    public static final String DEFAULT_MAIN_DB_CATALOG_NAME = "Five9App";
    public static final String DEFAULT_SCC_MAIN_DB_CATALOG_NAME = "SCIM";

    /**
     * Lists the data sources of one data center with host, port and role. The db_server join
     * matches either the primary or the backup server of a primary_db_server row, so one data
     * source can return two rows, both carrying the role stored on that primary_db_server row.
     */
    private static final String LOAD_DATASOURCES_SQL = "" +
            "SELECT  data_center_fk as DC_ID, data_source.id AS DS_ID, data_source.name AS DS_NAME, db_server.host AS DB_HOST, db_server.port as DB_PORT, db_server_role.name as DB_ROLE " +
            "FROM data_source " +
            "   inner join primary_db_server on data_source.primary_db_server_fk=primary_db_server.db_server_fk " +
            "   inner join db_server on (primary_db_server.db_server_fk=db_server.id or primary_db_server.backup_db_server_fk=db_server.id ) " +
            "   inner join db_server_role on db_server_role.id=primary_db_server.db_server_role_fk " +
            "WHERE  data_center_fk = :[dataCenterId]";
    /**
     * Initialized after the SQL above. The SQL strings are compile-time constants, so the factory
     * methods read their values correctly regardless of declaration order.
     */
    public static final Query LOAD_DATASOURCES_QUERY = createLoadDataSourcesQuery();

    /**
     * Returns one row per partition domain of each tenant whose lowest flags bit is clear, with
     * its data source and database names. ALLOW_UTF8_STORAGE is 1 & (flags >> n), where n is bound
     * as allowUtf8Storage. For example, with n = 3 and flags = 12 (binary 1100), 12 >> 3 = 1 and 1
     * & 1 = 1.
     */
    @SuppressWarnings("squid:S1192")
    private static final String LOAD_TENANT_DATASOURCES_SQL = "" +
            " SELECT  pd.domain_fk AS ID, ds_name AS DS_NAME, db_name AS DB_NAME, 1 & (e.flags>>:[allowUtf8Storage]) as ALLOW_UTF8_STORAGE " +
            " FROM tenant t " +
            "   inner join partition_domains pd on t.id = pd.partition_fk " +
            "   inner join extents e on t.account_fk=e.account_fk" +
            " WHERE t.flags & 1 = 0";
    public static final Query LOAD_TENANT_DATASOURCES_QUERY = createLoadTenantDataSourcesQuery();

    /**
     * Returns the name, host and port of each data source whose primary server sits in the given
     * data center, and DISTINCT drops repeated triples. Unlike the data center query above, this
     * one does not join backup servers.
     */
    private static final String LOAD_DC_DATASOURCES_SQL = "" +
            "SELECT distinct ds.name AS DS_NAME, s.host AS DB_HOST, s.port as DB_PORT " +
            "FROM  data_source ds, db_server s " +
            "WHERE ds.primary_db_server_fk = s.id AND s.data_center_fk=:[DC_ID]";
    public static final Query LOAD_DC_DATASOURCES_QUERY = createLoadDCDataSourcesQuery();

    /**
     * Takes one tenant id and returns that tenant's dbAccessId column.
     */
    private static final String LOAD_TENANT_DB_SQL = "SELECT dbAccessId FROM tenants WHERE id = :[id]";
    public static final Query LOAD_TENANT_DB_QUERY = createLoadTenantDBQuery();

    /**
     * Selects only tenants with deletionTime 0 and freedomEnabled 1. It takes no parameters, so
     * its template list is empty.
     */
    private static final String LOAD_SCC_TENANTS_DB_SQL = "" +
            "select id, five9domainid, name, dbAccessId " +
            "from tenants " +
            "where deletionTime = 0 and freedomEnabled = 1";
    public static final Query LOAD_SCC_TENANTS_DB_QUERY = createLoadSccTenantsDBQuery();

    /**
     * Returns pool and connection settings from dbaccess for tenants passing the same deletionTime
     * and freedomEnabled filter. The join has no DISTINCT, so a dbaccess row shared by several
     * matching tenants comes back once per tenant.
     */
    private static final String LOAD_SCC_ACCESS_DB_SQL = "" +
            "SELECT  d.id, d.dbAccessId, d.masterURI,  d.backupURI, d.dbUsername, d.dbPassword," +
            "d.maxActive, d.maxIdle, d.initialSize, d.maxWait, d.minIdle, d.useWrite," +
            "d.useRead, d.useReports, d.masterLocation, d.removeAbandonedTimeout " +
            "from dbaccess d " +
            "inner join tenants t on d.dbAccessId = t.dbAccessId " +
            "where t.deletionTime = 0 and t.freedomEnabled = 1";
    public static final Query LOAD_SCC_ACCESS_DB_QUERY = createLoadSccAccessDBQuery();

    /**
     * Reads the same shifted flag bit as the tenant data source query, but only for the tenant
     * matched by database name and data source name. The value is 0 or 1.
     */
    private static final String LOAD_CUSTOMER_DB_CHAR_ENCODING_FLAG_SQL = "" +
            "SELECT 1 & (e.flags>>:[allowUtf8Storage]) AS ALLOW_UTF8_STORAGE" +
            " FROM extents e INNER join tenant t on t.account_fk=e.account_fk " +
            "WHERE t.db_name = :[dbName] and t.ds_name = :[dsName]";
    public static final Query LOAD_CUSTOMER_DB_CHAR_ENC_FLAG_QUERY = createLoadCustomerDBCharEncodingFlagQuery();

    private static Query createLoadCustomerDBCharEncodingFlagQuery() {
        // Templates are listed in the order their placeholders appear in the SQL. Arrays.asList
        // yields a fixed-size list.
        List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("allowUtf8Storage", Types.BIGINT),
                new QueryParamTemplate("dbName", Types.VARCHAR),
                new QueryParamTemplate("dsName", Types.VARCHAR));
        return new Query.Builder()
                .name("loadCustomerDBCharEncodingFlagQuery")
                .sql(LOAD_CUSTOMER_DB_CHAR_ENCODING_FLAG_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }


    private static Query createLoadSccAccessDBQuery() {
        // This SQL has no placeholders, so the template list is empty and immutable.
        List<QueryParamTemplate> paramTemplates = Collections.emptyList();
        return new Query.Builder()
                .name("loadSccAccessDBQuery")
                .sql(LOAD_SCC_ACCESS_DB_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }

    private static Query createLoadSccTenantsDBQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.emptyList();
        return new Query.Builder()
                .name("loadSccTenantsDBQuery")
                .sql(LOAD_SCC_TENANTS_DB_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }

    private static Query createLoadTenantDBQuery() {
        // The single id placeholder is bound as BIGINT.
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("id", Types.BIGINT));
        return new Query.Builder()
                .name("loadTenantDBQuery")
                .sql(LOAD_TENANT_DB_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }

    private static Query createLoadTenantDataSourcesQuery() {
        // Only the bit position is a parameter; the tenant filter is fixed in the SQL.
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("allowUtf8Storage", Types.BIGINT));
        return new Query.Builder()
                .name("loadTenantDataSourcesQuery")
                .sql(LOAD_TENANT_DATASOURCES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }

    private static Query createLoadDCDataSourcesQuery() {
        // The template name DC_ID matches the uppercase :[DC_ID] placeholder exactly.
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("DC_ID", Types.BIGINT));
        return new Query.Builder()
                .name("loadDCDataSourcesQuery")
                .sql(LOAD_DC_DATASOURCES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }

    private static Query createLoadDataSourcesQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("dataCenterId", Types.BIGINT));
        return new Query.Builder()
                .name("loadDataSourcesQuery")
                .sql(LOAD_DATASOURCES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }
}
