/*
 * Reads the "core" configuration section through a database-backed provider, forwarding every
 * typed getter, reload and config lookup to it. setConfigurationService passes the service
 * straight to that provider.
 */
package org.veldenex.coretuff.Utility;

import org.bukkit.configuration.file.FileConfiguration;
import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.database.config.DatabaseConfigProvider;

/**
 * Config loader for the "core" section backed by the database.
 */
public class CoreConfigLoader {

    private final DatabaseConfigProvider db = new DatabaseConfigProvider("core");

    public void setConfigurationService(ConfigurationService cs) { db.setConfigurationService(cs); }

    public FileConfiguration getConfig() { return db.getConfig(); }
    public void reload() { db.reload(); }
    public void save() {}
    public void saveConfig() {}

    public String getString(String path, String def) { return db.getString(path, def); }
    /**
     * This overload passes null as the default, so callers must handle a null result.
     */
    public String getString(String path) { return db.getString(path, null); }
    public boolean getBoolean(String path, boolean def) { return db.getBoolean(path, def); }
    public int getInt(String path, int def) { return db.getInt(path, def); }
}
