// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final List<JavaPlugin> ENABLED = new CopyOnWriteArrayList<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Stand-in only: the stand-in server hands the plugin what Paper's plugin loader gives it. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Protected in Paper; public here so the stand-in server can enable and disable plugins. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            ENABLED.add(this);
            onEnable();
        } else {
            try {
                onDisable();
            } finally {
                ENABLED.remove(this);
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final Server getServer() {
        return server;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final PluginMeta getPluginMeta() {
        return description;
    }

    public final String getName() {
        return description.getName();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The enabled plugin whose class came from the same class loader as clazz. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (JavaPlugin plugin : ENABLED) {
            if (plugin.getClass().getClassLoader() == clazz.getClassLoader()) {
                return plugin;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by an enabled plugin");
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        for (JavaPlugin plugin : ENABLED) {
            if (clazz.isInstance(plugin)) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalArgumentException(clazz + " is not an enabled plugin");
    }
}
