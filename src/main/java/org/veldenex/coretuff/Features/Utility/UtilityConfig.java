/*
 * Binds a database config provider to the "utility" section and forwards the configuration
 * service, reload and config lookup to it unchanged.
 */
package org.veldenex.coretuff.Features.Utility;

import org.bukkit.configuration.file.FileConfiguration;
import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.database.config.DatabaseConfigProvider;

public class UtilityConfig {
    private final DatabaseConfigProvider db = new DatabaseConfigProvider("utility");
    public void setConfigurationService(ConfigurationService cs) { db.setConfigurationService(cs); }
    public void reload() { db.reload(); }
    public FileConfiguration get() { return db.getConfig(); }
}
