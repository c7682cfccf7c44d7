/*
 * Supplies the editor's settings from a DatabaseConfigProvider scoped to "editor", with a fixed
 * default for each key. Dev mode replaces both URLs with local addresses. Each instance gets one
 * random server id.
 */
package org.veldenex.coretuff.editor;

import java.util.UUID;

import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.database.config.DatabaseConfigProvider;

public final class EditorConfig {
    private final DatabaseConfigProvider db;
    private final String serverId;
    private boolean devMode = false;
    private ConfigurationService configService;

    public EditorConfig() {
        this.db = new DatabaseConfigProvider("editor");
        // A new random id is made for every instance, so nothing here keeps it across
        // constructions.
        this.serverId = UUID.randomUUID().toString();
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setConfigurationService(ConfigurationService configService) {
        this.configService = configService;
        this.db.setConfigurationService(configService);
        // The provider is reloaded as soon as the service is attached, so callers need no separate
        // reload() call.
        reload();
    }

    public void reload() {
        this.db.reload();
    }

    public boolean isEnabled() {
        return db.getBoolean("editor.enabled", true);
    }

    public String getBackendUrl() {
        if (devMode) return "http://localhost:25570";
        return db.getString("editor.backend-url", "https://api.plugin-editor.example")
                .replaceAll("/$", "");
    }

    public String getFrontendUrl() {
        if (devMode) return "http://localhost:5173";
        return db.getString("editor.frontend-url", "https://plugin-editor.example")
                .replaceAll("/$", "");
    }

    public int getSessionExpiryMinutes() {
        return db.getInt("editor.session-expiry-minutes", 15);
    }

    public String getServerId() {
        return serverId;
    }
}
