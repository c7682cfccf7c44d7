// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

/** Paths are dotted: "a.b" is the key b of the section a. */
public interface ConfigurationSection {
    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    Map<String, Object> getValues(boolean deep);
}
