/*
 * Backs the addon API's config objects with Bukkit YAML files. create builds a YamlAddonConfig for
 * configsDir/addonId/fileName, which loads the file at once and keeps the parsed YamlConfiguration
 * in memory. Reads and set work only on that copy until save writes it back, reload discards
 * unsaved changes, and migrate merges new defaults and raises config-version.
 */
package org.veldenex.coretuff.internal.config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.veldenex.coretuff.api.config.AddonConfig;

/**
 * Hands out addon configuration files, each a YAML file at configsDir/addonId/fileName.
 */
public class AddonConfigManager {

    private final Plugin plugin;
    private final File configsDir;

    public AddonConfigManager(Plugin plugin, File configsDir) {
        this.plugin = plugin;
        this.configsDir = configsDir;
    }

    /**
     * The file is read at once; a missing file reads as empty and is written by the first save.
     */
    public AddonConfig create(String addonId, String fileName) {
        // Each call builds a new object with its own in-memory copy, so two handles on one file do
        // not see each other's unsaved changes.
        return new YamlAddonConfig(new File(new File(configsDir, addonId), fileName));
    }

    private final class YamlAddonConfig implements AddonConfig {
        private final File file;
        private YamlConfiguration yaml;

        private YamlAddonConfig(File file) {
            this.file = file;
            reload();
        }

        @Override public String name() { return file.getName(); }
        @Override public String path() { return file.getPath(); }

        @Override
        public void reload() {
            // loadConfiguration returns an empty configuration instead of throwing, so a missing
            // or unreadable file reads as empty.
            yaml = YamlConfiguration.loadConfiguration(file);
        }

        @Override
        public void save() {
            try {
                yaml.save(file);
            } catch (IOException e) {
                // A failed write is only logged; the in-memory values stay, so a later save can
                // try again.
                plugin.getLogger().warning("Failed to save addon config " + file + ": " + e.getMessage());
            }
        }

        @Override public boolean contains(String path) { return yaml.contains(path); }
        @Override public String getString(String path) { return yaml.getString(path); }
        @Override public String getString(String path, String def) { return yaml.getString(path, def); }
        @Override public int getInt(String path) { return yaml.getInt(path); }
        @Override public int getInt(String path, int def) { return yaml.getInt(path, def); }
        @Override public double getDouble(String path) { return yaml.getDouble(path); }
        @Override public double getDouble(String path, double def) { return yaml.getDouble(path, def); }
        @Override public boolean getBoolean(String path) { return yaml.getBoolean(path); }
        @Override public boolean getBoolean(String path, boolean def) { return yaml.getBoolean(path, def); }
        @Override public List<String> getStringList(String path) { return yaml.getStringList(path); }
        @Override public Map<String, Object> getValues(boolean deep) { return yaml.getValues(deep); }
        @Override public void set(String path, Object value) { yaml.set(path, value); }

        /** 0 when the file has no config-version. */
        @Override
        public int configVersion() {
            // A value that is not a number also reads as 0.
            return yaml.getInt("config-version", 0);
        }

        /**
         * An older file gains the entries of the migration YAML it lacks (its own values stay),
         * then the expected version, and is saved.
         */
        @Override
        public boolean migrate(int expected, String migration) {
            // Writes nothing and returns false when the file is already at or above expected, so
            // it can be called on each load.
            if (configVersion() >= expected) return false;
            YamlConfiguration additions = YamlConfiguration.loadConfiguration(new StringReader(migration));
            // getValues(true) lists every path, sections included: a: {b: 1} yields both a and
            // a.b, and only leaves are copied.
            for (Map.Entry<String, Object> entry : additions.getValues(true).entrySet()) {
                // Sections are filled through their own entries.
                if (!(entry.getValue() instanceof ConfigurationSection) && !yaml.contains(entry.getKey())) {
                    // Keys already in the file keep their values: with a.b: 5 in the file and a.b:
                    // 1, a.c: 2 in the migration, only a.c is added.
                    yaml.set(entry.getKey(), entry.getValue());
                }
            }
            // The new version is saved in the same write as the merged keys; if save fails, both
            // remain only in memory.
            yaml.set("config-version", expected);
            save();
            return true;
        }
    }
}
