/*
 * Tests the dump command, which copies the plug-in's H2 tables into a configured target store. It
 * covers the refusal while the store is still H2, the error for a missing JDBC driver, a row the
 * target rejects, and the diagnostic file. The main test seeds seven H2 tables, dumps twice and
 * compares each table's rows, as sorted text, with what the target holds. The SQL targets must
 * already run at the addresses given by system properties, while MongoDB runs in memory inside the
 * test.
 */
package org.veldenex.coretuff.Features.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.io.BufferedReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.veldenex.coretuff.TestServer;

class DumpServiceTest {
    /** The seven tables DumpService copies, with the columns it reads. */
    private static final String[][] TABLES = {
            {"tp_ignore", "player_uuid VARCHAR(36), ignored_uuid VARCHAR(36)"},
            {"homes", "player_uuid VARCHAR(36), home_name VARCHAR(32), world VARCHAR(100), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT"},
            {"warps", "name VARCHAR(32), world VARCHAR(100), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, owner_uuid VARCHAR(36), description VARCHAR(255), created_at BIGINT"},
            {"economy", "player_uuid VARCHAR(36), balance DOUBLE"},
            {"economy_transactions", "id INTEGER, sender_uuid VARCHAR(36), target_uuid VARCHAR(36), amount DOUBLE, transaction_type VARCHAR(50), reason VARCHAR(255), created_at BIGINT"},
            {"jails", "name VARCHAR(32), world VARCHAR(100), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT"},
            {"jailed_players", "player_uuid VARCHAR(36), jail_name VARCHAR(32), jailed_by VARCHAR(36), reason VARCHAR(255), jailed_at BIGINT, release_at BIGINT"}};

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb", "postgresql", "mongodb"})
    void dumpCopiesEveryTableAndASecondDumpReplaces(String method) throws Exception {
        // Only the mongodb case starts an in-memory server; the free port is taken in every case
        // but used only by it.
        MongoServer mongo = method.equals("mongodb") ? new MongoServer(new MemoryBackend()) : null;
        int mongoPort = TestServer.freePort();
        String address = switch (method) {
            case "postgresql" -> System.getProperty("postgresql.address", "127.0.0.1:5432");
            case "mongodb" -> "127.0.0.1:" + mongoPort;
            default -> System.getProperty("mariadb.address", "127.0.0.1:3306");
        };
        // Bound before the server starts, so the dump can reach it.
        if (mongo != null) mongo.bind("127.0.0.1", mongoPort);
        // The in-memory MongoDB is reached with an empty user and password; the SQL servers use
        // coretuff for both.
        String user = mongo == null ? "coretuff" : "";
        try (TestServer ts = TestServer.start(dir)) {
            ts.set("core", "storage-method", method).set("core", "data.address", address)
                    .set("core", "data.database", "coretuff").set("core", "data.username", user).set("core", "data.password", user);
            Connection h2 = ts.plugin.databaseManager().getConnection();
            // The tables are created in the plug-in's own H2 database, which is the source of the
            // dump.
            seed(h2);
            // Run twice: if the second dump appended, the comparison below would see doubled rows.
            // 7 tables of 3 rows give the 21 in the reply.
            for (int i = 0; i < 2; i++) {
                assertEquals(mongo != null ? "Dump completed. 21 documents exported to MongoDB." : "Dump completed. 21 rows exported.",
                        ts.command("coretuff dump").get(0));
            }
            // MySQL and MariaDB are both read through the MariaDB driver URL.
            String url = (method.equals("postgresql") ? "jdbc:postgresql://" : "jdbc:mariadb://") + address + "/coretuff";
            // Only one of the two resources is opened; try-with-resources skips closing a null
            // resource.
            try (MongoClient client = mongo == null ? null : MongoClients.create("mongodb://" + address);
                 Connection target = mongo == null ? DriverManager.getConnection(url, user, user) : null) {
                for (String[] table : TABLES) {
                    String[] cols = columns(table);
                    List<String> actual = new ArrayList<>();
                    if (mongo != null) {
                        for (Document doc : client.getDatabase("coretuff").getCollection(table[0]).find()) {
                            // A field missing from a document comes back null and prints as
                            // "null", matching an SQL null read through text.
                            actual.add(Arrays.stream(cols).map(c -> text(doc.get(c))).toList().toString());
                        }
                    } else {
                        actual = read(target, table[0], cols);
                    }
                    // read sorts the H2 rows and the target rows are sorted here, so storage order
                    // does not matter; the table name labels a failure.
                    assertEquals(read(h2, table[0], cols), actual.stream().sorted().toList(), table[0]);
                }
            }
        } finally {
            if (mongo != null) mongo.shutdownNow();
        }
    }

    @Test
    void refusesH2AndReportsAMissingDriver() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            assertEquals("storage-method is set to h2. Set it to mysql, mariadb, postgresql, or mongodb to dump.",
                    ts.command("coretuff dump").get(0));
            // Written to the config before closing, so the separate process starts with postgresql
            // as its storage method.
            ts.set("core", "storage-method", "postgresql");
        }
        // The drivers are on this JVM's class path, so the server without them runs in a process of its own.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("standin.jar")).directory(dir.toFile()).redirectErrorStream(true).start();
        // The console is the process's standard input; output and errors arrive merged in one
        // stream.
        try (Writer console = server.outputWriter(); BufferedReader log = server.inputReader()) {
            console.write("coretuff dump\n");
            console.flush();
            String line = log.readLine();
            while (line != null && !line.contains("Dump ") && !line.contains("Unknown command")) line = log.readLine();
            // stop is sent before the assertions so the process can exit even when they fail.
            console.write("stop\n");
            console.flush();
            assertTrue(line != null && line.contains("PostgreSQL JDBC driver not found"), line);
            // waitFor returns false if the process is still alive after 60 seconds.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // Runs in every case; it has no effect on a process that has already exited.
            server.destroyForcibly();
        }
    }

    @Test
    void aRowTheTargetRefusesFailsTheDump() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            ts.set("core", "storage-method", "postgresql").set("core", "data.address", System.getProperty("postgresql.address", "127.0.0.1:5432"))
                    .set("core", "data.database", "coretuff").set("core", "data.username", "coretuff").set("core", "data.password", "coretuff");
            try (Statement stmt = ts.plugin.databaseManager().getConnection().createStatement()) {
                // Longer than the target's VARCHAR(36)
                stmt.execute("CREATE TABLE economy (player_uuid VARCHAR(64), balance DOUBLE)");
                // The 40-character value fits the H2 column, so only the target refuses it.
                stmt.execute("INSERT INTO economy VALUES ('" + "u".repeat(40) + "', 1)");
            }
            String reply = ts.command("coretuff dump").get(0);
            assertTrue(reply.startsWith("Dump failed."), reply);
        }
    }

    @Test
    void diagnosticWritesEachSection() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            String reply = ts.command("coretuff diagnostic").get(0);
            Path file = Path.of(reply.substring("Diagnostic dump written to ".length()));
            // The expected folder is made absolute against the JVM's current directory, not the
            // temporary folder.
            assertTrue(file.startsWith(Path.of("plugins/CoreTuff/dumps").toAbsolutePath()), reply);
            String text = Files.readString(file);
            for (String part : List.of("CORETUFF DIAGNOSTIC DUMP", "--- Loaded Addons ---", "--- Configuration Database ---",
                    "End of CoreTuff Diagnostic Dump")) {
                assertTrue(text.contains(part), part);
            }
        }
    }

    /** Three rows a table: text, numbers, and a last row of nulls outside the keys. */
    private static void seed(Connection h2) throws SQLException {
        for (String[] table : TABLES) {
            String[] cols = columns(table);
            try (Statement create = h2.createStatement()) {
                create.execute("CREATE TABLE " + table[0] + " (" + table[1] + ")");
            }
            try (PreparedStatement insert = h2.prepareStatement(
                    "INSERT INTO " + table[0] + " VALUES (" + "?, ".repeat(cols.length - 1) + "?)")) {
                for (int r = 0; r < 3; r++) {
                    for (int c = 0; c < cols.length; c++) {
                        // The SQL type is the second word of the column's definition, e.g. DOUBLE
                        // from "x DOUBLE".
                        String type = table[1].split(", ")[c].split(" ")[1];
                        // In row 2, the first two columns keep values, and every later column plus
                        // the last one is null. For two-column tables such as economy, only the
                        // second column is null.
                        insert.setObject(c + 1, r == 2 && (c > 1 || c == cols.length - 1) ? null : switch (type) {
                            // BIGINT needs a long: 1700000000000, 1700000000001, 1700000000002.
                            case "BIGINT" -> 1_700_000_000_000L + r;
                            case "INTEGER" -> r + 1;
                            // Gives -20.25, 44.25 and 108.75, all exact in binary, so FLOAT
                            // columns store them without rounding.
                            case "DOUBLE", "FLOAT" -> r * 64.5 - 20.25;
                            // Each text value holds an apostrophe and a non-ASCII letter, which
                            // the copy must keep intact.
                            default -> "row " + r + "'s " + cols[c] + " é";
                        });
                    }
                    insert.executeUpdate();
                }
            }
        }
    }

    private static String[] columns(String[] table) {
        // Column names are the first word of each comma-separated definition.
        return Arrays.stream(table[1].split(", ")).map(c -> c.split(" ")[0]).toArray(String[]::new);
    }

    /** Each row as text, numbers compared by value, sorted. */
    private static List<String> read(Connection conn, String table, String[] cols) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT " + String.join(", ", cols) + " FROM " + table)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // Every value goes through text, so a number compares the same whatever numeric
                // type the driver returns.
                for (String c : cols) row.add(text(rs.getObject(c)));
                rows.add(row.toString());
            }
        }
        return rows.stream().sorted().toList();
    }

    private static String text(Object value) {
        // Numbers compare by double value, so 1, 1L and 1.0 all give "1.0"; anything else, null
        // included, goes through String.valueOf.
        return value instanceof Number n ? String.valueOf(n.doubleValue()) : String.valueOf(value);
    }
}
