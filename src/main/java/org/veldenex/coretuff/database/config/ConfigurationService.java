package org.veldenex.coretuff.database.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unified configuration service for all plugins.
 * <p>
 * - Write-through cache: ConcurrentHashMap with ReentrantReadWriteLock
 * - Batch operations: transactional updates
 * - Type coercion: getInt, getDouble, getBoolean, getString
 */
public final class ConfigurationService
{
    private static final Logger LOG = Logger.getLogger(ConfigurationService.class.getName());

    private final ConfigDatabase database;
    private final ConfigRepository repository;
    private final MigrationService migrationService;

    /**
     * Every write takes the write lock around the database call and the cache change, so readers
     * never see a value the table has not accepted yet.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<String, Map<String, CachedValue>> cache = new ConcurrentHashMap<>();

    /**
     * Cached config value with metadata.
     */
    private record CachedValue(String value, int version, long updatedAt)
    {}

    public ConfigurationService(JavaPlugin plugin)
    {
        this.database = new ConfigDatabase();
        this.repository = new ConfigRepository(database);
        this.migrationService = new MigrationService(plugin, this, repository);
    }

    /**
     * Initializes the configuration service.
     * Performs first-run migration if needed.
     */
    public void init()
        throws Exception
    {
        // Order matters: connect, then mark migrated, then load the cache from the now-initialized
        // table.
        database.connect(JavaPlugin.getProvidingPlugin(getClass()));
        migrationService.migrateIfNeeded();
        loadCache();

        // cache.size() counts modules, not entries.
        LOG.info("ConfigurationService initialized with " + cache.size() + " modules");
    }

    /**
     * Loads all config entries from DB into the in-memory cache.
     */
    private void loadCache()
        throws SQLException
    {
        lock.writeLock().lock();
        try
        {
            // The cache is cleared only after the query succeeded. If findAll throws, the cache
            // keeps its values until the next successful load.
            List<ConfigEntry> all = repository.findAll();
            cache.clear();
            for ( ConfigEntry entry : all )
            {
                cache.computeIfAbsent(entry.getModule(), k -> new ConcurrentHashMap<>())
                    .put(entry.getKey(), new CachedValue(
                        entry.getValue(),
                        entry.getVersion(),
                        entry.getUpdatedAt()));
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Gets a config value from cache.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @return the value, or null if not found
     */
    public String get(String module, String key)
    {
        lock.readLock().lock();
        try
        {
            Map<String, CachedValue> moduleCache = cache.get(module);
            if ( moduleCache == null )
            {
                return null;
            }
            CachedValue cv = moduleCache.get(key);
            return cv != null ? cv.value() : null;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets a config value with default.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @param defaultValue the default if not found
     * @return the value, or default
     */
    public String get(String module, String key, String defaultValue)
    {
        // Null means the key is absent, so a stored value is never replaced by the default here.
        String val = get(module, key);
        return val != null ? val : defaultValue;
    }

    /**
     * Gets an int config value.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @param defaultValue the default if not found or invalid
     * @return the int value
     */
    public int getInt(String module, String key, int defaultValue)
    {
        String val = get(module, key);
        if ( val == null )
        {
            return defaultValue;
        }
        try
        {
            // Anything that is not a plain int gives the default. For example, "1.5" or
            // "3000000000" both return defaultValue.
            return Integer.parseInt(val);
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /**
     * Gets a double config value.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @param defaultValue the default if not found or invalid
     * @return the double value
     */
    public double getDouble(String module, String key, double defaultValue)
    {
        String val = get(module, key);
        if ( val == null )
        {
            return defaultValue;
        }
        try
        {
            return Double.parseDouble(val);
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /**
     * Gets a boolean config value.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @param defaultValue the default if not found
     * @return the boolean value
     */
    public boolean getBoolean(String module, String key, boolean defaultValue)
    {
        String val = get(module, key);
        if ( val == null )
        {
            return defaultValue;
        }
        // Unlike getInt, an unrecognised value does not give the default. "yes" returns false, and
        // only "true" in any case returns true.
        return Boolean.parseBoolean(val);
    }

    /**
     * Gets all config entries for a module.
     *
     * @param module the plugin/module name
     * @return map of keys to values
     */
    public Map<String, String> getModule(String module)
    {
        lock.readLock().lock();
        try
        {
            Map<String, CachedValue> moduleCache = cache.get(module);
            if ( moduleCache == null )
            {
                // An unknown module gets an immutable empty map. A known one gets a mutable copy
                // that does not write back to the cache.
                return Map.of();
            }

            Map<String, String> result = new LinkedHashMap<>();
            for ( Map.Entry<String, CachedValue> entry : moduleCache.entrySet() )
            {
                result.put(entry.getKey(), entry.getValue().value());
            }
            return result;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets all config across all modules.
     *
     * @return map of module → (key → value)
     */
    public Map<String, Map<String, String>> getAll()
    {
        lock.readLock().lock();
        try
        {
            // Builds a full copy under the read lock, so callers can iterate it without holding
            // the lock.
            Map<String, Map<String, String>> result = new LinkedHashMap<>();
            for ( Map.Entry<String, Map<String, CachedValue>> moduleEntry : cache.entrySet() )
            {
                Map<String, String> moduleMap = new LinkedHashMap<>();
                for ( Map.Entry<String, CachedValue> entry : moduleEntry.getValue().entrySet() )
                {
                    moduleMap.put(entry.getKey(), entry.getValue().value());
                }
                result.put(moduleEntry.getKey(), moduleMap);
            }
            return result;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Sets a single config value (write-through: DB + cache).
     *
     * @param module the plugin/module name
     * @param key the config key
     * @param value the value to set
     * @return true on success
     */
    public boolean set(String module, String key, String value)
    {
        long now = System.currentTimeMillis();

        lock.writeLock().lock();
        try
        {
            // Write to DB
            repository.upsert(module, key, value, now);

            // Update cache with bumped version
            int newVersion = 1;
            // Mirrors the COALESCE(..., 0) + 1 rule in the MERGE: 1 for a new key, otherwise the
            // cached version + 1.
            Map<String, CachedValue> moduleCache = cache.computeIfAbsent(
                module,
                k -> new ConcurrentHashMap<>());
            CachedValue existing = moduleCache.get(key);
            if ( existing != null )
            {
                newVersion = existing.version() + 1;
            }
            moduleCache.put(key, new CachedValue(value, newVersion, now));

            return true;
        }
        catch ( SQLException e )
        {
            // The failure is logged and reported as false instead of being thrown.
            LOG.warning("Failed to set config " + module + "/" + key + ": " + e.getMessage());
            return false;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Sets multiple config values in a transaction.
     * All succeed or all fail.
     *
     * @param changes the changes to apply
     * @return result indicating success or failure
     */
    public BatchResult setBatch(Map<String, Map<String, String>> changes)
    {
        long now = System.currentTimeMillis();

        lock.writeLock().lock();
        try
        {
            // Turning off autocommit on the shared connection makes every repository.upsert below
            // join one transaction. All entries also share the same timestamp.
            boolean origAutoCommit = database.getConnection().getAutoCommit();
            database.getConnection().setAutoCommit(false);

            try
            {
                List<ConfigEntry> entries = new ArrayList<>();
                for ( Map.Entry<String, Map<String, String>> moduleEntry : changes.entrySet() )
                {
                    String module = moduleEntry.getKey();
                    for ( Map.Entry<String, String> entry : moduleEntry.getValue().entrySet() )
                    {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        // Write to DB
                        repository.upsert(module, key, value, now);

                        // Update cache with bumped version
                        int newVersion = 1;
                        Map<String, CachedValue> moduleCache = cache.computeIfAbsent(
                            module,
                            k -> new ConcurrentHashMap<>());
                        CachedValue existing = moduleCache.get(key);
                        if ( existing != null )
                        {
                            newVersion = existing.version() + 1;
                        }
                        moduleCache.put(key, new CachedValue(value, newVersion, now));
                    }
                }

                database.getConnection().commit();
                return new BatchResult(true, null);
            }
            catch ( SQLException e )
            {
                // The cache already holds the earlier entries, so it is reloaded from the rolled-back table.
                database.getConnection().rollback();
                loadCache();
                LOG.warning("Batch config update failed, rolled back: " + e.getMessage());
                return new BatchResult(false, e.getMessage());
            }
            finally
            {
                database.getConnection().setAutoCommit(origAutoCommit);
            }
        }
        catch ( SQLException e )
        {
            return new BatchResult(false, e.getMessage());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Deletes a config value.
     *
     * @param module the plugin/module name
     * @param key the config key
     * @return true on success
     */
    public boolean delete(String module, String key)
    {
        lock.writeLock().lock();
        try
        {
            repository.delete(module, key);
            Map<String, CachedValue> moduleCache = cache.get(module);
            if ( moduleCache != null )
            {
                // An emptied module map stays in the cache, so getModule returns an empty mutable
                // map for it rather than Map.of().
                moduleCache.remove(key);
            }
            return true;
        }
        catch ( SQLException e )
        {
            LOG.warning("Failed to delete config " + module + "/" + key + ": " + e.getMessage());
            return false;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Forces a reload of the cache from DB.
     * Use when external changes are made.
     */
    public void invalidateCache()
    {
        try
        {
            loadCache();
        }
        catch ( SQLException e )
        {
            LOG.warning("Failed to reload config cache: " + e.getMessage());
        }
    }

    /**
     * Exports the entire config as JSON.
     *
     * @return JSON string representation
     */
    public String exportAsJson()
    {
        Map<String, Map<String, String>> all = getAll();
        // Exports the getAll snapshot as pretty-printed JSON, in module → (key → value) form.
        Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
        return gson.toJson(all);
    }

    /**
     * Imports config from JSON, applying all values as one batch.
     *
     * @param json the JSON string
     * @return result indicating success or failure
     */
    @SuppressWarnings("unchecked")
    public BatchResult importFromJson(String json)
    {
        try
        {
            // Whole numbers are read as Long, so 5 is stored as "5", not "5.0".
            Gson gson = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create();
            Map<String, Map<String, Object>> data = gson.fromJson(json, Map.class);

            // Convert to String values
            Map<String, Map<String, String>> converted = new LinkedHashMap<>();
            for ( Map.Entry<String, Map<String, Object>> moduleEntry : data.entrySet() )
            {
                Map<String, String> moduleMap = new LinkedHashMap<>();
                for ( Map.Entry<String, Object> entry : moduleEntry.getValue().entrySet() )
                {
                    // JSON null becomes an empty string. Nested objects and arrays are stored
                    // through toString.
                    String value = entry.getValue() != null ? entry.getValue().toString() : "";
                    moduleMap.put(entry.getKey(), value);
                }
                converted.put(moduleEntry.getKey(), moduleMap);
            }

            return setBatch(converted);
        }
        catch ( Exception e )
        {
            return new BatchResult(false, "Failed to parse JSON: " + e.getMessage());
        }
    }

    /**
     * Shuts down the configuration service.
     */
    public void shutdown()
    {
        database.close();
    }

    public ConfigRepository getRepository()
    {
        return repository;
    }

    public MigrationService getMigrationService()
    {
        return migrationService;
    }

    /**
     * Result of a batch operation.
     *
     * @param success whether the batch succeeded
     * @param error the error message if failed, null if success
     */
    public record BatchResult(boolean success, String error)
    {}
}
