/*
 * Sets up database access against one local MySQL server and prints where each kind of connection
 * lands. Shared pool defaults carry the user and the encrypted password. The VCC side gets a main
 * and a read-only main data source for data centre 1, the SCC side gets one data source, and both
 * sides are switched on. After start, show asks for a connection per entity type, some with a
 * domain or tenant context, and prints the selected database and connection character set. Then
 * execute runs a contacts query for domain 1001 through an entity callback, and stop is called
 * last.
 */
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.DataSourceConfig;
import com.syratec.foundation.db.DataSourceFactoryConfig;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.F9DBAccessConfig;
import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.ReplicaType;
import com.syratec.foundation.db.providers.SCCDataSourceManagerConfig;
import com.syratec.foundation.db.providers.VCCDataSourceManagerConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Connects to each entity type and prints the database and character set that the connection
 * has, then reads a domain's contacts through execute. Run it as the README shows.
 */
public class Example {
    /** The password of the user f9db, encrypted with example/db.key. */
    private static final String PASSWORD = "U2FsdGVkX19mShKGicxnGfEgueObplIbsxntZOlHq4k=";

    public static void main(String[] args) throws SQLException {
        F9DBAccessConfig config = new F9DBAccessConfig();
        // The key file decrypts every "password" property: the shared default and the one
        // dataSource sets on each data source.
        config.setKeyFilePath("example/db.key");
        DataSourceFactoryConfig factoryConfig = new DataSourceFactoryConfig();
        factoryConfig.getDefaultProperties().setProperty("username", "f9db");
        factoryConfig.getDefaultProperties().setProperty("password", PASSWORD);
        config.setDataSourceFactoryConfig(factoryConfig);

        VCCDataSourceManagerConfig vccConfig = new VCCDataSourceManagerConfig();
        vccConfig.setDataCenterId(1);
        // Both main entries point at the same local server; only the read-only one names a
        // database in its URL.
        vccConfig.getDataSourceConfigs().add(dataSource("main", EntityType.VCC_MAIN_DB, "jdbc:mysql://127.0.0.1:3306/"));
        vccConfig.getDataSourceConfigs().add(
                dataSource("main-ro", EntityType.VCC_MAIN_RO, "jdbc:mysql://127.0.0.1:3306/Five9App"));
        config.setVccDataSourceManagerConfig(vccConfig);
        config.setVccDBAccessEnabled(true);

        SCCDataSourceManagerConfig sccConfig = new SCCDataSourceManagerConfig();
        sccConfig.getDataSourceConfigs().add(dataSource("scc", EntityType.SCC_DB, "jdbc:mysql://127.0.0.1:3306/"));
        config.setSccDataSourceManagerConfig(sccConfig);
        config.setSccDBAccessEnabled(true);

        // Connections are asked for only after start; in VCCDataSourceManager, start is what loads
        // the domains that CUSTOMER_DB lookups by domain id need.
        F9DBAccess access = new F9DBAccess(config);
        access.start();
        // Domain 1001 with no SCC tenant; the same context is reused for the customer DB, the
        // customer replica of main and the contacts query.
        DBContext domain = new DBContext(1001L, null);
        // Main entity types take a null context; VCCDataSourceManager.getCatalogName reads the
        // domain id only for CUSTOMER_DB.
        show(access, EntityType.VCC_MAIN_DB, null);
        show(access, EntityType.VCC_MAIN_RO, null);
        show(access, EntityType.CUSTOMER_DB, domain);
        show(access, EntityType.CUSTOMER_DB, new DBContext(1002L, null));
        show(access, EntityType.VCC_MAIN_CUST_REPLICA, domain);
        show(access, EntityType.SCC_DB, null);
        // The SCC customer DB is chosen by tenant, so the domain id is left null and tenant 2001
        // is set.
        show(access, EntityType.SCC_CUSTOMER_DB, new DBContext(null, 2001L));

        // A limit of -1 leaves setMaxRows uncalled in SQLDataEntity, and the empty template list
        // binds nothing, which fits SQL with no :[name] placeholders.
        Query contacts = new Query.Builder().name("contacts").sql("SELECT name FROM contact ORDER BY name")
                .limit(-1).entityType(EntityType.CUSTOMER_DB).paramTemplates(List.of()).build();
        // SQLDataEntity takes its context from DBContext.get(), not from an argument, so the
        // domain given to execute has to reach the current thread for the CUSTOMER_DB query to
        // find domain 1001.
        access.execute(domain, entity -> {
            entity.simpleSelect(contacts, row -> System.out.println("contact of domain 1001: " + row.getString("name")));
            // The callback's result is not used here, so it returns null.
            return null;
        });
        access.stop();
    }

    /**
     * Builds a primary data source config of the given entity type; its url and password lie over
     * the factory defaults, so the username still comes from the defaults.
     */
    private static DataSourceConfig dataSource(String name, EntityType type, String url) {
        DataSourceConfig dataSourceConfig = new DataSourceConfig();
        dataSourceConfig.setName(name);
        dataSourceConfig.setType(type);
        dataSourceConfig.setReplicaType(ReplicaType.PRIMARY);
        dataSourceConfig.setProperty("url", url);
        dataSourceConfig.setProperty("password", PASSWORD);
        return dataSourceConfig;
    }

    private static void show(F9DBAccess access, EntityType type, DBContext context) throws SQLException {
        // Try-with-resources closes the result set and hands the connection back to its pool.
        try (Connection conn = access.getConnection(type, ReadPreference.PRIMARY_PREFERRED, context);
             ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE(), @@character_set_connection")) {
            // The query yields exactly one row, so next is not checked; DATABASE() is null when
            // the connection has no default database.
            rs.next();
            // Pads the type to 22 and the database to 12 characters so the printed lines form
            // columns.
            System.out.printf("%-22s %-12s %s%n", type, rs.getString(1), rs.getString(2));
        }
    }
}
