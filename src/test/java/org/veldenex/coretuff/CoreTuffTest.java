/*
 * Starts the plug-in on a test server and checks its two start-up paths. With the EULA accepted,
 * it is enabled and its database connection is open, and both are shut down once the server is
 * closed. Without the EULA, it writes eula.txt, disables itself and leaves its services null.
 * Messages are collected from the root logger so the notices about disabled modules can be
 * checked.
 */
package org.veldenex.coretuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreTuffTest {
    @TempDir
    Path dir;

    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void listen() {
        // Attached to the root logger, so records from any logger that passes them on to its
        // parents are seen.
        Logger.getLogger("").addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        Logger.getLogger("").removeHandler(handler);
    }

    @Test
    void enablesEveryPartWithTheEulaAcceptedAndDisablesCleanly() throws Exception {
        CoreTuff plugin;
        try (TestServer ts = TestServer.start(dir)) {
            plugin = ts.plugin;
            assertTrue(plugin.isEnabled());
            assertFalse(plugin.databaseManager().getConnection().isClosed());
            assertTrue(log.contains("Dashboard module is disabled in config."));
            assertTrue(log.contains("Editor module is disabled in config."));

            String reply = ts.command("coretuff diagnostic").get(0);
            // The reply carries the dump file's path after this fixed prefix, and the next line
            // checks that file exists.
            assertTrue(reply.startsWith("Diagnostic dump written to "), reply);
            assertTrue(Files.exists(Path.of(reply.substring("Diagnostic dump written to ".length()))));
            assertEquals("The dashboard is not running.", ts.command("coretuff pair").get(0));
        }
        // Fetched after the try block, when closing the server has disabled the plug-in; the
        // connection must then be closed.
        Connection connection = plugin.databaseManager().getConnection();
        assertTrue(connection.isClosed());
        assertFalse(plugin.isEnabled());
    }

    @Test
    void withoutTheEulaItWritesEulaTxtDisablesItselfAndStartsNothing() throws Exception {
        try (TestServer ts = TestServer.startWithoutEula(dir)) {
            assertFalse(ts.plugin.isEnabled());
            assertTrue(Files.readString(dir.resolve("plugins/CoreTuff/eula.txt")).contains("accepted: false"));
            assertNull(ts.plugin.getConfigurationService());
            assertNull(ts.plugin.getAddonManager());
            // Start-up stops at the EULA before the addons folder is created.
            assertFalse(Files.exists(dir.resolve("plugins/CoreTuff/addons")));
        }
    }
}
