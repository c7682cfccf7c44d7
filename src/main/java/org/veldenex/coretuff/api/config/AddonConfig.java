/*
 * Read and write access to one named configuration file of an addon. It offers typed getters keyed
 * by path, each with and without a default, and a shallow or deep map of values. Changes go
 * through set, and reload and save move them to and from storage. A stored version number is read
 * by configVersion and checked by migrate.
 */
package org.veldenex.coretuff.api.config;

import java.util.List;
import java.util.Map;

/**
 * A configuration file belonging to one addon.
 */
public interface AddonConfig {

    String name();

    String path();

    void reload();

    void save();

    boolean contains(String path);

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

    void set(String path, Object value);

    int configVersion();

    boolean migrate(int expected, String migration);
}
