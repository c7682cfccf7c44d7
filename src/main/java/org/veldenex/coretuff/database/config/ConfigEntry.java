/*
 * Immutable copy of one config_entries row; ConfigRepository builds it from query results, and its
 * batch upsert reads every field but the version, which the SQL recomputes.
 */
package org.veldenex.coretuff.database.config;

/**
 * Represents a single configuration entry from the database.
 */
public final class ConfigEntry
{
    private final String module;
    private final String key;
    private final String value;
    /**
     * Set to 1 on the first upsert of a key and to the previous value plus one after that, so a
     * third write stores 3.
     */
    private final int version;
    private final long updatedAt;

    public ConfigEntry(
        String module,
        String key,
        String value,
        int version,
        long updatedAt)
    {
        this.module = module;
        this.key = key;
        this.value = value;
        this.version = version;
        this.updatedAt = updatedAt;
    }

    public String getModule() { return module; }
    public String getKey() { return key; }
    public String getValue() { return value; }
    public int getVersion() { return version; }
    public long getUpdatedAt() { return updatedAt; }
}
