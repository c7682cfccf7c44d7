/*
 * Checks the plug-in's stored configuration through a real server: values survive a restart and
 * appear as typed values in the SettingsRegistry. A batch is all or nothing, JSON export and
 * import round-trip, and a failed reload keeps cached values. Each test boots its own server in a
 * fresh temporary folder and closes it at the end.
 */
package org.veldenex.coretuff.database.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veldenex.coretuff.TestServer;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;

class ConfigurationServiceTest {
    @TempDir
    Path dir;

    @Test
    void storedValuesSurviveARestartAndShowInTheSettingsRegistry() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            ConfigurationService cs = ts.plugin.getConfigurationService();
            assertTrue(cs.set("core", "prefix", "&aHi "));
            assertTrue(cs.set("economy", "currency.decimal-places", "3"));

            ts.restart();
            // The restart creates a new plug-in, so the service is fetched again instead of
            // reusing the old instance.
            cs = ts.plugin.getConfigurationService();
            assertEquals("&aHi ", cs.get("core", "prefix"));
            assertEquals(3, cs.getInt("economy", "currency.decimal-places", 2));
            SettingsRegistry registry = ts.plugin.getSettingsRegistry();
            assertEquals("&aHi ", registry.getSetting("core", "prefix").value());
            // The registry must return the Integer 3, not the stored text "3", for assertEquals to
            // pass.
            assertEquals(3, registry.getSetting("economy", "currency.decimal-places").value());
            // Never set here, so the registry gives the default.
            assertEquals("localhost", registry.getSetting("core", "data.address").value());
        }
    }

    @Test
    void aBatchIsAllOrNothingAndJsonExportImportRoundTrips() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            ConfigurationService cs = ts.plugin.getConfigurationService();
            // Insertion order puts the valid core entry ahead of the failing one, so the batch has
            // to roll back a change it already made.
            Map<String, Map<String, String>> failing = new LinkedHashMap<>();
            failing.put("core", Map.of("prefix", "x"));
            // A HashMap is used because Map.of rejects null keys.
            Map<String, String> nullKey = new HashMap<>();
            nullKey.put(null, "y");
            failing.put("utility", nullKey);
            assertFalse(cs.setBatch(failing).success());
            // The core prefix from the failed batch must not be stored.
            assertNull(cs.get("core", "prefix"));

            assertTrue(cs.setBatch(Map.of("core", Map.of("prefix", "x", "postfix", "y"))).success());
            String json = cs.exportAsJson();
            cs.delete("core", "prefix");
            cs.delete("core", "postfix");
            assertTrue(cs.importFromJson(json).success());
            // A JSON number in the import comes back as the int 3.
            assertTrue(cs.importFromJson("{\"economy\":{\"currency.decimal-places\":3}}").success());
            assertEquals(3, cs.getInt("economy", "currency.decimal-places", 2));
            ts.restart();
            // After the restart core holds exactly the two imported keys, so export, delete and
            // import left nothing else behind.
            assertEquals(Map.of("prefix", "x", "postfix", "y"), ts.plugin.getConfigurationService().getModule("core"));
        }
    }

    @Test
    void aReloadThatCannotReadTheTableKeepsTheCachedValues() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            ConfigurationService cs = ts.plugin.getConfigurationService();
            assertTrue(cs.set("core", "prefix", "x"));
            try (Statement stmt = ts.plugin.databaseManager().getConnection().createStatement()) {
                // With the table renamed, the reload cannot read it. It is renamed back before the
                // check, and cs is the same service instance because a reload is not a restart.
                stmt.execute("ALTER TABLE config_entries RENAME TO config_entries_away");
                ts.plugin.reloadPluginState();
                stmt.execute("ALTER TABLE config_entries_away RENAME TO config_entries");
            }
            assertEquals("x", cs.get("core", "prefix"));
        }
    }
}
