/*
 * Creates a default YAML acceptance file in the plugin's data folder when none exists, then loads
 * it once so isAccepted can report its "accepted" flag.
 */
package org.veldenex.coretuff.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class EulaManager {
    private final File file;
    private FileConfiguration config;

    public EulaManager(JavaPlugin plugin) {
        this.file = new File(plugin.getDataFolder(), "eula.txt");


        // An existing file is never rewritten, so a value the user edited survives restarts.
        if (!file.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                file.createNewFile();

                FileWriter writer = new FileWriter(file);
                writer.write("#CoreTuff EULA\n");
                writer.write("#To see our EULA see our website: https://www.vendor.example/eula\n");
                writer.write("#For more info join our discord server: https://discord.gg/exampleinvite\n");
                writer.write("#Set accepted: true to enable the plugin\n\n");
                writer.write("accepted: false\n");
                writer.close();
            } catch (IOException e) {
                // After a write failure the stack trace is printed and loading still runs below.
                e.printStackTrace();
            }
        }


        // Loaded only here, so edits made while running need a new instance.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public boolean isAccepted() {
        // A missing or non-boolean key yields false.
        return config.getBoolean("accepted", false);
    }
}
