/*
 * Reads storage-method and the data.* connection settings from the core config, connects to the
 * chosen external store and copies seven fixed tables from the plugin's own database connection,
 * replacing whatever the target held under those names. JDBC targets share dumpSql and
 * dumpTableSql, which recreate each table and batch-insert its rows. MongoDB uses
 * dumpCollectionMongo, which drops each collection and inserts one document per row. Both paths
 * read source rows through readH2Table, and every outcome, including a thrown exception, reaches
 * the caller as a DumpResult.
 */
package org.veldenex.coretuff.Features.Database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.Utility.CoreConfigLoader;

/**
 * Dumps the internal H2 database to an external DBMS.
 * Supports MySQL, MariaDB, PostgreSQL, and MongoDB.
 * <p>
 * MongoDB is accessed through reflection.
 */
public class DumpService {

    private static final String JDBC_MYSQL = "com.mysql.cj.jdbc.Driver";
    /**
     * Tried only when the first MySQL class cannot be found.
     */
    private static final String JDBC_LEGACY_MYSQL = "com.mysql.jdbc.Driver";
    private static final String JDBC_MARIADB = "org.mariadb.jdbc.Driver";
    private static final String JDBC_POSTGRESQL = "org.postgresql.Driver";

    /**
     * These classes are resolved by name at dump time, so a missing MongoDB driver surfaces as
     * ClassNotFoundException and dumpAll turns it into a failure result.
     */
    private static final String MONGO_CLIENT = "com.mongodb.client.MongoClients";
    private static final String MONGO_DOCUMENT = "org.bson.Document";

    private final CoreTuff plugin;

    public DumpService(CoreTuff plugin) {
        this.plugin = plugin;
    }

    public DumpResult dumpAll() {
        CoreConfigLoader loader = plugin.getCoreConfigLoader();

        // The value is lowercased so that, for example, "MySQL" matches. An unset value defaults
        // to h2, which ends here with a failure result and touches nothing.
        String method = loader.getString("storage-method", "h2").toLowerCase();
        if (method.equals("h2")) {
            return new DumpResult(false, "storage-method is set to h2. Set it to mysql, mariadb, postgresql, or mongodb to dump.");
        }

        String address = loader.getString("data.address", "localhost");
        String database = loader.getString("data.database", "minecraft");
        String username = loader.getString("data.username", "root");
        // The password defaults to empty when it is not configured.
        String password = loader.getString("data.password", "");

        try {
            // Each branch may throw driver, SQL or reflection exceptions. The catch below turns
            // all of them into a failed DumpResult carrying the exception message.
            return switch (method) {
                case "mysql" -> dumpMySql(address, database, username, password);
                case "mariadb" -> dumpMariaDb(address, database, username, password);
                case "postgresql" -> dumpPostgreSql(address, database, username, password);
                case "mongodb" -> dumpMongoDb(address, database, username, password);
                default -> new DumpResult(false, "Unsupported storage-method: " + method + ". Supported: mysql, mariadb, postgresql, mongodb");
            };
        } catch (Exception e) {
            return new DumpResult(false, "Dump failed: " + e.getMessage());
        }
    }

    // ==================== JDBC DUMPS ====================

    private DumpResult dumpMySql(String address, String database, String username, String password) throws Exception {
        loadDriver(JDBC_MYSQL, JDBC_LEGACY_MYSQL, "MySQL");
        // rewriteBatchedStatements lets the MySQL connector send the batched inserts from
        // dumpTableSql as multi-row statements.
        String url = "jdbc:mysql://" + address + "/" + database + "?useSSL=false&allowPublicKeyRetrieval=true&rewriteBatchedStatements=true";
        // try-with-resources closes the external connection once dumpSql returns, whether it
        // succeeded or not.
        try (Connection conn = DriverManager.getConnection(url, username, password)) {
            return dumpSql(conn);
        }
    }

    private DumpResult dumpMariaDb(String address, String database, String username, String password) throws Exception {
        loadDriver(JDBC_MARIADB, null, "MariaDB");
        String url = "jdbc:mariadb://" + address + "/" + database + "?useSSL=false&rewriteBatchedStatements=true";
        try (Connection conn = DriverManager.getConnection(url, username, password)) {
            return dumpSql(conn);
        }
    }

    private DumpResult dumpPostgreSql(String address, String database, String username, String password) throws Exception {
        loadDriver(JDBC_POSTGRESQL, null, "PostgreSQL");
        String url = "jdbc:postgresql://" + address + "/" + database;
        try (Connection conn = DriverManager.getConnection(url, username, password)) {
            return dumpSql(conn);
        }
    }

    // ==================== MONGODB DUMP (reflection) ====================

    private DumpResult dumpMongoDb(String address, String database, String username, String password) throws Exception {
        Class<?> clientsClass = Class.forName(MONGO_CLIENT);
        Class<?> documentClass = Class.forName(MONGO_DOCUMENT);
        Class<?> dbClass = Class.forName("com.mongodb.client.MongoDatabase");

        String uri;
        // Credentials go into the URI only when a username is set. Since the username defaults to
        // root, that is the case unless the config sets it empty.
        if (username != null && !username.isEmpty()) {
            uri = "mongodb://" + username + ":" + password + "@" + address + "/" + database;
        } else {
            uri = "mongodb://" + address + "/" + database;
        }

        Method createMethod = clientsClass.getMethod("create", String.class);
        // create is static, so it is invoked with a null receiver.
        Object mongoClient = createMethod.invoke(null, uri);

        try {
            // mongoClient.getDatabase(database)
            Method getDbMethod = mongoClient.getClass().getMethod("getDatabase", String.class);
            Object db = getDbMethod.invoke(mongoClient, database);

            // db.getCollection(name), col.drop(), col.insertMany(docs)
            Method getCollectionMethod = dbClass.getMethod("getCollection", String.class);
            Constructor<?> docCtor = documentClass.getConstructor();
            Method docAppend = documentClass.getMethod("append", String.class, Object.class);

            // Each call adds the number of documents it inserted, and an empty source table adds
            // 0.
            int totalRows = 0;
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "tp_ignore", "player_uuid", "ignored_uuid");
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "homes", "player_uuid", "home_name", "world", "x", "y", "z", "yaw", "pitch");
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "warps", "name", "world", "x", "y", "z", "yaw", "pitch", "owner_uuid", "description", "created_at");
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "economy", "player_uuid", "balance");
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "economy_transactions", "id", "sender_uuid", "target_uuid", "amount", "transaction_type", "reason", "created_at");
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "jails", "name", "world", "x", "y", "z", "yaw", "pitch");
            totalRows += dumpCollectionMongo(db, getCollectionMethod, docCtor, docAppend, "jailed_players", "player_uuid", "jail_name", "jailed_by", "reason", "jailed_at", "release_at");

            return new DumpResult(true, "Dump completed. " + totalRows + " documents exported to MongoDB.");
        } finally {
            // Runs even when a collection fails, and that exception then propagates to dumpAll.
            mongoClient.getClass().getMethod("close").invoke(mongoClient);
        }
    }

    private int dumpCollectionMongo(Object db, Method getCollection, Constructor<?> docCtor, Method docAppend,
                                    String collectionName, String... fields) throws Exception {
        // Get collection
        Object col = getCollection.invoke(db, collectionName);
        // The drop happens before the source is read, so an empty or unreadable source table still
        // leaves the collection emptied.
        Class<?> colClass = Class.forName("com.mongodb.client.MongoCollection");
        // Drop existing
        colClass.getMethod("drop").invoke(col);

        // readH2Table returns an empty list on SQL errors, so a missing source table counts as 0
        // documents without any error.
        List<Object[]> rows = readH2Table(collectionName, fields);
        if (rows.isEmpty()) return 0;

        // Build documents
        List<Object> docs = new ArrayList<>();
        for (Object[] row : rows) {
            Object doc = docCtor.newInstance();
            for (int i = 0; i < fields.length; i++) {
                // The field names double as the H2 column names, and row[i] lines up with
                // fields[i] because readH2Table fills each row in the same order.
                docAppend.invoke(doc, fields[i], row[i]);
            }
            docs.add(doc);
        }

        // insertMany
        colClass.getMethod("insertMany", List.class).invoke(col, docs);
        // Returns the number of source rows, not a count reported back by MongoDB.
        return rows.size();
    }

    // ==================== SQL DUMP ====================

    private DumpResult dumpSql(Connection extConn) {
        List<String> errors = new ArrayList<>();
        int totalRows = 0;

        try (Statement stmt = extConn.createStatement()) {

            // FOREIGN_KEY_CHECKS exists only on MySQL and MariaDB, so every product other than
            // PostgreSQL gets the toggle.
            boolean pg = extConn.getMetaData().getDatabaseProductName().equals("PostgreSQL");
            if (!pg) stmt.execute("SET FOREIGN_KEY_CHECKS = 0");

            // Tables are copied one after another in this fixed order, all on the same statement.
            totalRows += dumpTableSql(stmt, "tp_ignore",
                    "CREATE TABLE IF NOT EXISTS tp_ignore (player_uuid VARCHAR(36), ignored_uuid VARCHAR(36), UNIQUE(player_uuid, ignored_uuid))",
                    "player_uuid", "ignored_uuid");

            totalRows += dumpTableSql(stmt, "homes",
                    "CREATE TABLE IF NOT EXISTS homes (player_uuid VARCHAR(36), home_name VARCHAR(32), world VARCHAR(100), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, PRIMARY KEY(player_uuid, home_name))",
                    "player_uuid", "home_name", "world", "x", "y", "z", "yaw", "pitch");

            totalRows += dumpTableSql(stmt, "warps",
                    "CREATE TABLE IF NOT EXISTS warps (name VARCHAR(32) PRIMARY KEY, world VARCHAR(100), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, owner_uuid VARCHAR(36), description VARCHAR(255), created_at BIGINT)",
                    "name", "world", "x", "y", "z", "yaw", "pitch", "owner_uuid", "description", "created_at");

            totalRows += dumpTableSql(stmt, "economy",
                    "CREATE TABLE IF NOT EXISTS economy (player_uuid VARCHAR(36) PRIMARY KEY, balance DOUBLE)",
                    "player_uuid", "balance");

            totalRows += dumpTableSql(stmt, "economy_transactions",
                    "CREATE TABLE IF NOT EXISTS economy_transactions (id INTEGER AUTO_INCREMENT PRIMARY KEY, sender_uuid VARCHAR(36), target_uuid VARCHAR(36), amount DOUBLE, transaction_type VARCHAR(50), reason VARCHAR(255), created_at BIGINT)",
                    "id", "sender_uuid", "target_uuid", "amount", "transaction_type", "reason", "created_at");

            totalRows += dumpTableSql(stmt, "jails",
                    "CREATE TABLE IF NOT EXISTS jails (name VARCHAR(32) PRIMARY KEY, world VARCHAR(100), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT)",
                    "name", "world", "x", "y", "z", "yaw", "pitch");

            totalRows += dumpTableSql(stmt, "jailed_players",
                    "CREATE TABLE IF NOT EXISTS jailed_players (player_uuid VARCHAR(36) PRIMARY KEY, jail_name VARCHAR(32), jailed_by VARCHAR(36), reason VARCHAR(255), jailed_at BIGINT, release_at BIGINT)",
                    "player_uuid", "jail_name", "jailed_by", "reason", "jailed_at", "release_at");

            // Checks are restored only when every table succeeded. After an SQLException this line
            // is skipped, and the connection is closed by the caller.
            if (!pg) stmt.execute("SET FOREIGN_KEY_CHECKS = 1");

        } catch (SQLException e) {
            // Any failing table stops the ones after it, and totalRows keeps what finished before.
            // For example, with 3 tp_ignore rows and 5 homes rows, a failure in warps gives "Dump
            // failed. 8 rows exported. Errors: Schema setup error: ...".
            errors.add("Schema setup error: " + e.getMessage());
        }

        // Success means the errors list is empty. It holds at most one entry, because the first
        // SQLException ends the try block.
        return new DumpResult(errors.isEmpty(), (errors.isEmpty() ? "Dump completed. " : "Dump failed. ") + totalRows + " rows exported." +
                (errors.isEmpty() ? "" : " Errors: " + String.join("; ", errors)));
    }

    private int dumpTableSql(Statement extStmt, String table, String createSql, String... columns) throws SQLException {
        // The table is dropped and recreated, so the target's rows are replaced rather than
        // merged.
        extStmt.execute("DROP TABLE IF EXISTS " + table);
        boolean pg = extStmt.getConnection().getMetaData().getDatabaseProductName().equals("PostgreSQL");
        // For PostgreSQL, " DOUBLE" becomes " DOUBLE PRECISION" and "INTEGER AUTO_INCREMENT"
        // becomes "SERIAL". For example, "x DOUBLE" turns into "x DOUBLE PRECISION".
        extStmt.execute(pg ? createSql.replace(" DOUBLE", " DOUBLE PRECISION").replace("INTEGER AUTO_INCREMENT", "SERIAL") : createSql);

        List<Object[]> rows = readH2Table(table, columns);
        // A source table with no rows still leaves an empty, recreated table in the target.
        if (rows.isEmpty()) return 0;

        // For economy, this builds "INSERT INTO economy (player_uuid, balance) VALUES (?, ?)".
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sql.append(", ");
            sql.append(columns[i]);
        }
        sql.append(") VALUES (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sql.append(", ");
            sql.append("?");
        }
        sql.append(")");

        // Row values are bound as parameters so stored text cannot alter the statement
        try (PreparedStatement insert = extStmt.getConnection().prepareStatement(sql.toString())) {
            for (Object[] row : rows) {
                for (int c = 0; c < row.length; c++) {
                    // Nulls, numbers and booleans are bound as they are. Every other value, such
                    // as a string or a UUID, is bound as its toString text.
                    if (row[c] == null || row[c] instanceof Number || row[c] instanceof Boolean) {
                        insert.setObject(c + 1, row[c]);
                    } else {
                        insert.setObject(c + 1, row[c].toString());
                    }
                }
                insert.addBatch();
            }
            // All rows of one table are sent as a single batch.
            insert.executeBatch();
        }
        // Returns the number of rows read from H2, not the batch update counts.
        return rows.size();
    }

    /**
     * The table and column names come from the fixed lists passed in by the two dump paths.
     */
    private List<Object[]> readH2Table(String table, String... columns) {
        List<Object[]> result = new ArrayList<>();
        String query = "SELECT " + String.join(", ", columns) + " FROM " + table;

        // Only the statement and the result set are closed here. The plugin's database connection
        // is shared and stays open.
        try (Statement h2Stmt = plugin.databaseManager().getConnection().createStatement();
             ResultSet rs = h2Stmt.executeQuery(query)) {
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Values are read by column label, so each row's order follows the columns
                    // argument.
                    row[i] = rs.getObject(columns[i]);
                }
                result.add(row);
            }
        } catch (SQLException ignored) {}

        return result;
    }

    // ==================== UTILITIES ====================

    private void loadDriver(String primary, String fallback, String name) throws SQLException {
        try {
            Class.forName(primary);
        } catch (ClassNotFoundException e) {
            if (fallback != null) {
                try {
                    Class.forName(fallback);
                    return;
                } catch (ClassNotFoundException ignored) {}
            }
            throw new SQLException(name + " JDBC driver not found. Add the connector jar to your server's libraries.");
        }
    }

    /**
     * Carries the success flag and the message text that dumpAll builds for its caller.
     */
    public record DumpResult(boolean success, String message) {}
}
