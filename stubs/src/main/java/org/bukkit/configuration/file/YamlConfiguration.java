// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML reading and writing are SnakeYAML's. */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    @Override
    public String saveToString() {
        Map<String, Object> maps = toMaps();
        if (maps.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(maps);
    }

    /**
     * Private here and failing with IllegalArgumentException, while Bukkit's loadFromString is
     * public and throws InvalidConfigurationException; comments in the text are dropped on load
     * and never written, whereas Bukkit keeps them by default.
     */
    private void loadFromString(String contents) {
        Object root = new Yaml().load(contents);
        if (root instanceof Map<?, ?> map) {
            fill(this, map);
        } else if (root != null) {
            throw new IllegalArgumentException("Top level is not a map");
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    /** A missing file gives an empty configuration; an unreadable one too, after logging why. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** An unreadable text gives an empty configuration, after logging why. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter contents = new StringWriter();
            reader.transferTo(contents);
            config.loadFromString(contents.toString());
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
