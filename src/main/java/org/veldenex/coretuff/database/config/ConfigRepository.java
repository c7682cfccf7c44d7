package org.veldenex.coretuff.database.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository for config_entries table — pure SQL CRUD.
 * <p>
 * No caching at this layer.
 */
public final class ConfigRepository
{
    private final ConfigDatabase database;

    public ConfigRepository(ConfigDatabase database)
    {
        this.database = database;
    }

    /**
     * Gets a single config entry by module and key.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @return the entry, or null if not found
     */
    public ConfigEntry find(String module, String key)
        throws SQLException
    {
        // Returns the first matching row only, and null when none matches.
        String sql = "SELECT module, config_key, config_value, version, updated_at FROM config_entries WHERE module = ? AND config_key = ?";

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql) )
        {
            stmt.setString(1, module);
            stmt.setString(2, key);

            try ( ResultSet rs = stmt.executeQuery() )
            {
                if ( rs.next() )
                {
                    return mapRow(rs);
                }
            }
        }

        return null;
    }

    /**
     * Gets all entries for a module.
     *
     * @param module the plugin/module name
     * @return list of entries
     */
    public List<ConfigEntry> findByModule(String module)
        throws SQLException
    {
        // No ORDER BY here, so the row order is whatever the database returns; an unknown module
        // gives an empty list.
        String sql = "SELECT module, config_key, config_value, version, updated_at FROM config_entries WHERE module = ?";

        List<ConfigEntry> results = new ArrayList<>();

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql) )
        {
            stmt.setString(1, module);

            try ( ResultSet rs = stmt.executeQuery() )
            {
                while ( rs.next() )
                {
                    results.add(mapRow(rs));
                }
            }
        }

        return results;
    }

    /**
     * Gets all config entries across all modules.
     *
     * @return list of all entries
     */
    public List<ConfigEntry> findAll()
        throws SQLException
    {
        // Sorted by module, then key, so the cache is loaded in a stable order.
        String sql = "SELECT module, config_key, config_value, version, updated_at FROM config_entries ORDER BY module, config_key";

        List<ConfigEntry> results = new ArrayList<>();

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery() )
        {
            while ( rs.next() )
            {
                results.add(mapRow(rs));
            }
        }

        return results;
    }

    /**
     * Upsert a config entry. Inserts if not exists, updates if it does,
     * incrementing the version number.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @param value the config value
     * @param now the timestamp in epoch millis
     */
    public void upsert(String module, String key, String value, long now)
        throws SQLException
    {
        // The version is computed inside the statement. A new key gets COALESCE(null, 0) + 1 = 1,
        // and a key at version 3 gets 4. The subquery needs its own parameters, so module and key
        // are bound twice.
        String sql = """
            MERGE INTO config_entries (module, config_key, config_value, version, updated_at)
            KEY(module, config_key)
            VALUES (?, ?, ?, COALESCE((SELECT version FROM config_entries WHERE module = ? AND config_key = ?), 0) + 1, ?)
        """;

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql) )
        {
            // Parameters 4 and 5 must repeat 1 and 2, or the version would be read from a
            // different row.
            stmt.setString(1, module);
            stmt.setString(2, key);
            stmt.setString(3, value);
            stmt.setString(4, module);
            stmt.setString(5, key);
            stmt.setLong(6, now);

            stmt.executeUpdate();
        }
    }

    /**
     * Deletes a config entry.
     *
     * @param module the plugin/module name
     * @param key the config key
     */
    public void delete(String module, String key)
        throws SQLException
    {
        String sql = "DELETE FROM config_entries WHERE module = ? AND config_key = ?";

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql) )
        {
            stmt.setString(1, module);
            stmt.setString(2, key);

            stmt.executeUpdate();
        }
    }

    /**
     * Deletes all entries for a module.
     *
     * @param module the plugin/module name
     */
    public void deleteModule(String module)
        throws SQLException
    {
        String sql = "DELETE FROM config_entries WHERE module = ?";

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql) )
        {
            stmt.setString(1, module);
            stmt.executeUpdate();
        }
    }

    /**
     * Batch upsert. Multiple entries in single transaction.
     *
     * @param entries the entries to insert/update
     */
    public void batchUpsert(List<ConfigEntry> entries)
        throws SQLException
    {
        // Same MERGE as upsert. Each entry's updatedAt is used as its timestamp, and its version
        // field is ignored because the version is recomputed from the table.
        String sql = """
            MERGE INTO config_entries (module, config_key, config_value, version, updated_at)
            KEY(module, config_key)
            VALUES (?, ?, ?, COALESCE((SELECT version FROM config_entries WHERE module = ? AND config_key = ?), 0) + 1, ?)
        """;

        Connection conn = database.getConnection();
        // Autocommit is turned off so the whole batch commits or rolls back as one. The original
        // mode is restored in finally, even after a rollback.
        boolean origAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);

        try ( PreparedStatement stmt = conn.prepareStatement(sql) )
        {
            // An empty list runs an empty batch and still commits.
            for ( ConfigEntry entry : entries )
            {
                stmt.setString(1, entry.getModule());
                stmt.setString(2, entry.getKey());
                stmt.setString(3, entry.getValue());
                stmt.setString(4, entry.getModule());
                stmt.setString(5, entry.getKey());
                stmt.setLong(6, entry.getUpdatedAt());

                stmt.addBatch();
            }

            stmt.executeBatch();
            conn.commit();
        }
        catch ( SQLException e )
        {
            // Only SQLException triggers the rollback. The exception is rethrown so the caller
            // sees the failure.
            conn.rollback();
            throw e;
        }
        finally
        {
            conn.setAutoCommit(origAutoCommit);
        }
    }

    /**
     * Checks if migration has been completed.
     *
     * @return true if migrated == TRUE for this schema version
     */
    public boolean isMigrated()
        throws SQLException
    {
        // Returns false when no row has schema_version 1, not only when migrated is FALSE.
        String sql = "SELECT migrated FROM config_metadata WHERE schema_version = 1";

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery() )
        {
            return rs.next() && rs.getBoolean("migrated");
        }
    }

    /**
     * Marks migration as complete.
     *
     * @param source the migration source
     */
    public void markMigrated(String source)
        throws SQLException
    {
        // UPDATE only. If no schema_version 1 row exists, nothing is written and isMigrated keeps
        // returning false.
        String sql = "UPDATE config_metadata SET migrated = TRUE, migrated_at = ?, migration_source = ? WHERE schema_version = 1";

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql) )
        {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setString(2, source);

            stmt.executeUpdate();
        }
    }

    /**
     * Gets the count of config entries in the database.
     *
     * @return count
     */
    public int count()
        throws SQLException
    {
        String sql = "SELECT COUNT(*) FROM config_entries";

        try ( PreparedStatement stmt = database.getConnection().prepareStatement(sql);
            ResultSet rs = stmt.executeQuery() )
        {
            // Returns 0 if the driver returns no row.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Maps a ResultSet row to a ConfigEntry.
     */
    private ConfigEntry mapRow(ResultSet rs)
        throws SQLException
    {
        // The column names must match the SELECT lists in find, findByModule and findAll.
        return new ConfigEntry(
            rs.getString("module"),
            rs.getString("config_key"),
            rs.getString("config_value"),
            rs.getInt("version"),
            rs.getLong("updated_at")
        );
    }
}
