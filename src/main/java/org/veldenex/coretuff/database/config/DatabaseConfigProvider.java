package org.veldenex.coretuff.database.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-module config reader backed by {@link ConfigurationService}.
 * <p>
 * When a ConfigurationService is set, reads go through its in-memory cache.
 */
public final class DatabaseConfigProvider
{
    private ConfigurationService configService;
    private final String module;
    /**
     * Stays an empty YamlConfiguration until a service is set, so getConfig and the fallback
     * getters return defaults before then.
     */
    private YamlConfiguration cachedConfig;

    /**
     * Creates a config provider for the given module.
     *
     * @param module the plugin/module name
     */
    public DatabaseConfigProvider(String module)
    {
        this.module = module;
        this.cachedConfig = new YamlConfiguration();
    }

    public void setConfigurationService(ConfigurationService configService)
    {
        this.configService = configService;
        // Fills cachedConfig right away from the service's cache.
        reload();
    }

    /**
     * Reloads all config values from the database into a YamlConfiguration
     * for compatibility with YAML-based code.
     */
    public void reload()
    {
        if ( configService == null )
        {
            return;
        }

        // A new object is assigned instead of clearing the old one, so callers holding an earlier
        // getConfig result keep the old values.
        cachedConfig = new YamlConfiguration();
        Map<String, String> values = configService.getModule(module);
        for ( Map.Entry<String, String> entry : values.entrySet() )
        {
            String raw = entry.getValue();
            // Null values are skipped
            if ( raw == null )
                continue;
            // The key is used as a YAML path, so a key containing '.' ends up nested under
            // sections.
            cachedConfig.set(entry.getKey(), parseValue(raw));
        }
    }

    /**
     * Returns the cached config as a YamlConfiguration for compatibility.
     */
    public YamlConfiguration getConfig()
    {
        return cachedConfig;
    }

    /**
     * Returns true if ConfigurationService is available for write operations.
     */
    public boolean hasConfigService()
    {
        return configService != null;
    }

    /**
     * Gets a string value (reads from DB cache).
     */
    public String getString(String key, String defaultValue)
    {
        if ( configService != null )
        {
            // The typed getters read the service directly, not cachedConfig, so they reflect
            // writes that getConfig shows only after reload.
            return configService.get(module, key, defaultValue);
        }
        // Fallback to cachedConfig if no DB
        return cachedConfig.contains(key) ? cachedConfig.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Gets an int value (reads from DB cache).
     */
    public int getInt(String key, int defaultValue)
    {
        if ( configService != null )
        {
            return configService.getInt(module, key, defaultValue);
        }
        return cachedConfig.getInt(key, defaultValue);
    }

    /**
     * Gets a double value (reads from DB cache).
     */
    public double getDouble(String key, double defaultValue)
    {
        if ( configService != null )
        {
            return configService.getDouble(module, key, defaultValue);
        }
        return cachedConfig.getDouble(key, defaultValue);
    }

    /**
     * Gets a boolean value (reads from DB cache).
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        if ( configService != null )
        {
            return configService.getBoolean(module, key, defaultValue);
        }
        return cachedConfig.getBoolean(key, defaultValue);
    }

    /**
     * Parses a raw string config value back into its original type.
     * Handles booleans, numbers, JSON arrays, and plain strings.
     *
     * @param raw the raw string from the database
     * @return the parsed value
     */
    private static Object parseValue(String raw)
    {
        // An empty string is returned as is rather than parsed.
        if ( raw == null || raw.isEmpty() )
        {
            return raw;
        }
        // Boolean
        if ( raw.equalsIgnoreCase("true") )
        {
            return true;
        }
        if ( raw.equalsIgnoreCase("false") )
        {
            return false;
        }
        // Integer
        try
        {
            return Integer.parseInt(raw);
        }
        catch ( NumberFormatException e1 )
        {}
        // Double
        try
        {
            // Values outside the int range, such as "3000000000", and forms like "1e3" become
            // Doubles here (1e3 gives 1000.0).
            return Double.parseDouble(raw);
        }
        catch ( NumberFormatException e2 )
        {}
        // JSON array (list); JSON objects stay plain strings
        if ( (raw.startsWith("[") && raw.endsWith("]")) || (raw.startsWith("{") && raw.endsWith("}")) )
        {
            try
            {
                JsonElement el = JsonParser.parseString(raw);
                // Only arrays become Lists. A JSON object, or text that fails to parse, falls
                // through as the raw string.
                if ( el.isJsonArray() )
                {
                    JsonArray arr = el.getAsJsonArray();
                    List<Object> list = new ArrayList<>();
                    for ( JsonElement elem : arr )
                    {
                        if ( elem.isJsonPrimitive() )
                        {
                            JsonPrimitive p = elem.getAsJsonPrimitive();
                            if ( p.isBoolean() )
                                list.add(p.getAsBoolean());
                            else if ( p.isNumber() )
                                list.add(p.getAsNumber());
                            else
                                list.add(p.getAsString());
                        }
                        else
                        {
                            // Nested arrays or objects inside a list are kept as their JSON text.
                            list.add(elem.toString());
                        }
                    }
                    return list;
                }
            }
            catch ( Exception e )
            {
                // fall through to string
            }
        }
        // Plain string
        return raw;
    }
}
