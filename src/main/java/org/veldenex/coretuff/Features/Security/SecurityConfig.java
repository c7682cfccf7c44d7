/*
 * Exposes the "security" section of database-backed configuration: the plugin-hide flag and the
 * hidden-command message are read through a provider bound to that section, each with a fixed
 * default. The plugin-hide flag is written through the stored configuration service, so
 * setConfigurationService must run before setPluginHide has any effect.
 */
package org.veldenex.coretuff.Features.Security;

import org.bukkit.configuration.file.FileConfiguration;
import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.database.config.DatabaseConfigProvider;

public final class SecurityConfig {

    private static final String PLUGIN_HIDE_KEY = "plugin-hide";
    private static final String HIDDEN_CMD_KEY = "messages.hidden-command";

    private final DatabaseConfigProvider db = new DatabaseConfigProvider("security");
    private ConfigurationService configService;

    public void setConfigurationService(ConfigurationService configService) {
        this.configService = configService;
        db.setConfigurationService(configService);
    }

    public void reload() { db.reload(); }
    public void save() {}

    public FileConfiguration get() { return db.getConfig(); }

    public boolean pluginHideEnabled() {
        return db.getBoolean(PLUGIN_HIDE_KEY, false);
    }

    public void setPluginHide(boolean value) {
        // With no configuration service set, the write is silently skipped; otherwise the flag is
        // stored as the text "true" or "false".
        if (configService != null) {
            configService.set("security", PLUGIN_HIDE_KEY, String.valueOf(value));
        }
    }

    public String hiddenCommandMessage() {
        return db.getString(HIDDEN_CMD_KEY, "&cUnknown command.");
    }
}
