package org.veldenex.coretuff.database.config;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * No data is imported. This class only marks the config_metadata
 * table as migrated.
 */
public final class MigrationService
{
    private static final Logger LOG = Logger.getLogger(MigrationService.class.getName());

    private final JavaPlugin plugin;
    private final ConfigurationService configService;
    private final ConfigRepository repository;

    public MigrationService(
        JavaPlugin plugin,
        ConfigurationService configService,
        ConfigRepository repository)
    {
        this.plugin = plugin;
        this.configService = configService;
        this.repository = repository;
    }

    /**
     * Marks the database as initialized if it is not yet.
     */
    public void migrateIfNeeded()
        throws SQLException
    {
        // Runs on every init. If config_metadata has no schema_version 1 row, markMigrated changes
        // nothing, so this branch is never taken.
        if ( repository.isMigrated() )
        {
            LOG.info("Configuration database already initialized.");
            return;
        }

        repository.markMigrated("database");
        LOG.info("Configuration database initialized.");
    }
}
