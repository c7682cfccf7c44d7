package org.veldenex.coretuff.database.config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The H2 file database in the plugin's data folder (coretuff.mv.db) that holds config_entries and
 * config_metadata.
 */
public final class ConfigDatabase
{
    private Connection connection;

    /**
     * Opens the database and creates the tables from config-schema.sql where they are absent.
     */
    public void connect(JavaPlugin plugin)
        throws SQLException, ClassNotFoundException
    {
        // Loaded through the plugin's own class loader, where H2 is shaded.
        Class.forName("org.h2.Driver");
        String path = new File(plugin.getDataFolder(), "coretuff").getAbsolutePath();
        connection = DriverManager.getConnection("jdbc:h2:" + path);

        try ( Statement stmt = connection.createStatement() )
        {
            stmt.execute("RUNSCRIPT FROM 'classpath:/config-schema.sql'");
        }
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void close()
    {
        try
        {
            if ( connection != null )
            {
                connection.close();
            }
        }
        catch ( SQLException ignored )
        {}
    }
}
