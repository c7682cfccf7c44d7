/*
 * Reads dashboard settings from a "dashboard" database-backed config provider, returning built-in
 * defaults for absent keys. setConfigurationService hands the service to the provider and reloads
 * at once, so later getters read stored values. The JWT secret is created lazily: when missing it
 * is generated and, if a service is set, written back and the provider reloaded.
 */
package org.veldenex.coretuff.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.database.config.DatabaseConfigProvider;

public final class DashboardConfig {

    private final DatabaseConfigProvider db = new DatabaseConfigProvider("dashboard");
    private ConfigurationService configService;

    public void setConfigurationService(ConfigurationService configService) {
        this.configService = configService;
        db.setConfigurationService(configService);
        reload();
    }

    public void reload() {
        db.reload();
    }

    public boolean isEnabled() {
        return db.getBoolean("dashboard.enabled", false);
    }

    public int getPort() {
        return db.getInt("dashboard.port", 4567);
    }

    public String getBindAddress() {
        return db.getString("dashboard.bind-address", "0.0.0.0");
    }

    public int getMaxPairSessions() {
        return db.getInt("dashboard.max-pair-sessions", 10);
    }

    public int getPairCodeExpiryMinutes() {
        return db.getInt("dashboard.pair-code-expiry-minutes", 5);
    }

    public String getJwtSecret() {
        String secret = db.getString("dashboard.jwt-secret", null);
        // An empty stored string counts as missing, so it also triggers generation.
        if (secret == null || secret.isEmpty()) {
            // Generate a random 256-bit secret and store it
            secret = generateSecret();
            // Without a service the secret is returned but not stored, so a later call that finds
            // no value generates a different one.
            if (configService != null) {
                configService.set("dashboard", "dashboard.jwt-secret", secret);
                db.reload();
            }
        }
        return secret;
    }

    public int getJwtExpiryHours() {
        return db.getInt("dashboard.jwt-expiry-hours", 24);
    }

    public List<String> getAllowedOrigins() {
        String raw = db.getString("dashboard.allowed-origins", null);
        if (raw == null || raw.isEmpty()) {
            // Missing or empty config yields the single wildcard entry "*".
            return List.of("*");
        }
        // Support comma-separated or JSON array
        if (raw.startsWith("[")) {
            // A value such as ["a","b"] gives one entry per element; any parse or element failure
            // drops to comma splitting of the whole raw string.
            try {
                JsonArray arr = JsonParser.parseString(raw)
                        .getAsJsonArray();
                ArrayList<String> result = new ArrayList<>();
                for (JsonElement el : arr) {
                    result.add(el.getAsString());
                }
                return result;
            } catch (Exception e) {
                // Fall through to comma parsing
            }
        }
        // Entries are not trimmed, so "a, b" gives "a" and " b"; this list is unmodifiable, unlike
        // the one from the JSON branch.
        return List.of(raw.split(","));
    }

    public String getEditorBackendUrl() {
        return db.getString("dashboard.editor-backend-url", "http://localhost:3000");
    }

    public int getEditorSessionExpiryMinutes() {
        return db.getInt("dashboard.editor-session-expiry-minutes", 15);
    }

    private String generateSecret() {
        // 32 random bytes give a 256-bit key that encodes to a 44-character Base64 string.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
