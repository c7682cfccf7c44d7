/*
 * Finds jar files in the plugin's addons folder and sends each one down one of two paths, chosen
 * by its addon.yml. Jars whose descriptor has no main key go to PlatformImpl. Every other jar is
 * loaded here in its own class loader and driven through CoreTuffAddon's onLoad, onEnable and
 * onDisable with a SimpleAddonContext. The legacy addons are kept in load order so that
 * disableAddons can shut the platform down and then tear the legacy addons down in reverse.
 * getLoadedAddonNames merges the names from both groups.
 */
package org.veldenex.coretuff.Addons.runtime;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.veldenex.coretuff.Addons.api.CoreTuffAddon;
import org.veldenex.coretuff.Addons.api.CoreTuffAddonContext;
import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.Features.Teleportation.DelayedTeleporter;
import org.veldenex.coretuff.Features.Teleportation.Handler.ExecutionHandler;
import org.veldenex.coretuff.Features.Teleportation.Handler.TeleportHandler;
import org.veldenex.coretuff.Features.Teleportation.TpManager;
import org.veldenex.coretuff.Utility.CoreTuffProvider;
import org.veldenex.coretuff.api.addon.AddonLoadResult;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;
import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.internal.platform.PlatformImpl;

public class AddonManager {
    /**
     * Legacy descriptors are loaded only when their api-version equals this value, or when they
     * omit it, since a missing key defaults to this value.
     */
    private static final int API_VERSION = 1;

    private final CoreTuff plugin;
    private final PlatformImpl platform;
    private final File addonsFolder;
    /**
     * Legacy addons in the order they were enabled. Entries are added only by loadLegacyAddon
     * after onEnable returns, and the list is emptied by disableAddons.
     */
    private final List<OldLoadedAddon> oldAddons = new ArrayList<>();

    public AddonManager(CoreTuff plugin, PlatformImpl platform) {
        this.plugin = plugin;
        this.platform = platform;
        // The folder is created here so it exists when listFiles runs. If mkdirs fails, listFiles
        // later returns null and loadAddons does nothing.
        this.addonsFolder = new File(plugin.getDataFolder(), "addons");
        if (!addonsFolder.exists()) {
            addonsFolder.mkdirs();
        }
    }

    public void loadAddons() {
        // Only regular files ending in .jar, in any letter case, are kept. The per-addon data
        // folders made in this same directory are skipped because they are directories.
        File[] jars = addonsFolder.listFiles(file ->
                file.isFile() && file.getName().toLowerCase().endsWith(".jar"));
        // listFiles returns null when the folder is missing or unreadable.
        if (jars == null) return;

        List<File> oldStyle = new ArrayList<>();
        List<File> newStyle = new ArrayList<>();
        for (File jarFile : jars) {
            if (isNewStyleAddon(jarFile)) {
                newStyle.add(jarFile);
            } else {
                oldStyle.add(jarFile);
            }
        }

        // New-style addons: lifecycle managed by PlatformImpl
        if (!newStyle.isEmpty()) {
            // The platform is given the whole folder, not the newStyle list. The list only decides
            // whether this call happens at all.
            List<AddonLoadResult> results =
                    platform.loadAllAddons(addonsFolder.toPath());
            for (AddonLoadResult r : results) {
                if (r.success()) {
                    plugin.getLogger().info("Loaded addon: " + r.manifest().name()
                            + " v" + r.manifest().version());
                } else {
                    plugin.getLogger().warning("Failed to load addon: "
                            + String.join("; ", r.errors()));
                }
                // Warnings are logged for failed and successful results alike.
                if (!r.warnings().isEmpty()) {
                    for (String w : r.warnings()) {
                        plugin.getLogger().warning("Addon warning: " + w);
                    }
                }
            }
        }

        // Old-style addons: existing lifecycle via CoreTuffAddon interface
        for (File jarFile : oldStyle) {
            // loadLegacyAddon catches its own failures, so one bad jar does not stop the jars
            // after it.
            loadLegacyAddon(jarFile);
        }
    }

    /**
     * Platform addons are shut down first. Legacy addons are then disabled from last loaded to
     * first, and each one's class loader is closed even when its onDisable throws.
     */
    public void disableAddons() {
        // New-style addon cleanup runs first
        platform.shutdown();

        // Old-style addon cleanup
        for (int i = oldAddons.size() - 1; i >= 0; i--) {
            OldLoadedAddon loaded = oldAddons.get(i);
            try {
                // A failing onDisable is reported through that addon's own logger, and the loop
                // continues.
                loaded.instance().onDisable(loaded.context());
            } catch (Exception exception) {
                loaded.context().logger().warning("Failed to disable addon " + loaded.name() + ": " + exception.getMessage());
            }

            try {
                // Closing the loader releases the addon's jar. Close errors are ignored so the
                // remaining addons are still processed.
                loaded.classLoader().close();
            } catch (Exception ignored) {
            }
        }
        oldAddons.clear();
    }

    /**
     * Legacy names come first in load order, then the platform's ids. Duplicates across the two
     * groups are not removed.
     */
    public List<String> getLoadedAddonNames() {
        List<String> names = new ArrayList<>();
        for (OldLoadedAddon loaded : oldAddons) {
            names.add(loaded.name());
        }
        names.addAll(platform.getAllAddonIds());
        return names;
    }

    /**
     * Returns true only when the jar has an addon.yml without a main key. A jar with no addon.yml,
     * or one that cannot be opened or read, returns false and goes down the legacy path, where it
     * is reported and skipped.
     */
    private boolean isNewStyleAddon(File jarFile) {
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry entry = jar.getJarEntry("addon.yml");
            if (entry == null) return false;
            try (InputStreamReader reader = new InputStreamReader(
                    jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                YamlConfiguration descriptor = YamlConfiguration.loadConfiguration(reader);
                return !descriptor.contains("main");
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private void loadLegacyAddon(File jarFile) {
        // Declared outside the try so that the catch block can close it after a failure.
        URLClassLoader classLoader = null;
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry descriptorEntry = jar.getJarEntry("addon.yml");
            if (descriptorEntry == null) {
                plugin.getLogger().warning("Skipping addon " + jarFile.getName() + ": missing addon.yml");
                // Returns before any class loader exists, so there is nothing to close.
                return;
            }

            YamlConfiguration descriptor;
            try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(descriptorEntry), StandardCharsets.UTF_8)) {
                descriptor = YamlConfiguration.loadConfiguration(reader);
            }

            String name = descriptor.getString("name");
            String main = descriptor.getString("main");
            String version = descriptor.getString("version", "unknown");
            // A missing api-version counts as API_VERSION. For example, api-version: 2 is rejected
            // by the check below.
            int apiVersion = descriptor.getInt("api-version", API_VERSION);

            // Whitespace-only values count as missing, because isBlank rejects them.
            if (name == null || name.isBlank() || main == null || main.isBlank()) {
                plugin.getLogger().warning("Skipping addon " + jarFile.getName() + ": invalid addon.yml");
                return;
            }
            if (apiVersion != API_VERSION) {
                plugin.getLogger().warning("Skipping addon " + name + ": unsupported api-version " + apiVersion);
                return;
            }

            // The parent is the loader that holds CoreTuffAddon. With parent-first delegation, the
            // addon's classes then resolve CoreTuffAddon to the same Class object the core uses,
            // which the isAssignableFrom check and the cast below depend on.
            classLoader = new URLClassLoader(
                    new URL[]{jarFile.toURI().toURL()},
                    CoreTuffAddon.class.getClassLoader()
            );

            Class<?> rawClass = classLoader.loadClass(main);
            if (!CoreTuffAddon.class.isAssignableFrom(rawClass)) {
                // Returning from inside the try bypasses the catch block, so the loader has to be
                // closed here.
                classLoader.close();
                plugin.getLogger().warning("Skipping addon " + name + ": main class does not implement CoreTuffAddon");
                return;
            }

            // Needs a no-argument constructor. A missing or throwing constructor ends up in the
            // catch.
            CoreTuffAddon addon = (CoreTuffAddon) rawClass.getDeclaredConstructor().newInstance();
            // The data folder is named after the descriptor name, so two addons with the same name
            // share a folder.
            File addonDataFolder = new File(addonsFolder, name);
            if (!addonDataFolder.exists()) {
                addonDataFolder.mkdirs();
            }

            SimpleAddonContext context = new SimpleAddonContext(plugin, name, version, jarFile, addonDataFolder);
            // onLoad and onEnable receive the same context. If either throws, the addon is never
            // recorded, so disableAddons never calls its onDisable, and the catch closes its
            // loader.
            addon.onLoad(context);
            addon.onEnable(context);
            // The addon is registered only after onEnable has returned without throwing.
            oldAddons.add(new OldLoadedAddon(name, addon, context, classLoader));
            context.logger().info("Addon enabled.");
        } catch (Exception exception) {
            // Only the exception message is logged, not the stack trace.
            plugin.getLogger().warning("Failed to load addon " + jarFile.getName() + ": " + exception.getMessage());
            // An addon that did not load leaves no open class loader behind.
            try {
                if (classLoader != null) classLoader.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps the class loader with the addon so disableAddons can close it after onDisable.
     */
    private record OldLoadedAddon(String name, CoreTuffAddon instance, SimpleAddonContext context, URLClassLoader classLoader) {
    }

    /** Service provider for old-style addons. */
    public static final class SimpleAddonContext implements CoreTuffAddonContext {
        private final CoreTuff plugin;
        private final String addonName;
        private final String addonVersion;
        private final File addonJar;
        private final File addonDataFolder;
        private final Logger logger;

        /**
         * The constructor is private, so contexts are only created inside AddonManager.
         */
        private SimpleAddonContext(CoreTuff plugin, String addonName, String addonVersion, File addonJar, File addonDataFolder) {
            this.plugin = plugin;
            this.addonName = addonName;
            this.addonVersion = addonVersion;
            this.addonJar = addonJar;
            this.addonDataFolder = addonDataFolder;
            // Logger.getLogger returns the same instance for the same name, so addons that share a
            // name also share a logger.
            this.logger = Logger.getLogger("CoreTuff-Addon-" + addonName);
        }

        @Override public String addonName() { return addonName; }
        @Override public String addonVersion() { return addonVersion; }
        /**
         * The version is read from the plugin description on each call.
         */
        @Override public String coreVersion() { return plugin.getDescription().getVersion(); }
        @Override public boolean isFolia() { return plugin.isFolia(); }
        @Override public File addonDataFolder() { return addonDataFolder; }
        @Override public File addonJar() { return addonJar; }
        @Override public Logger logger() { return logger; }

        @Override
        public Map<String, Object> configSnapshot(String configName) {
            return configSnapshot(plugin, configName);
        }

        /** Also serves the new-style addons' context. */
        public static Map<String, Object> configSnapshot(CoreTuff plugin, String configName) {
            // A null name gives an empty map instead of failing in toLowerCase.
            if (configName == null) return Collections.emptyMap();
            ConfigurationService cfgService = plugin.getConfigurationService();
            // Without a configuration service there is nothing to read, so the result is empty.
            if (cfgService == null) return Collections.emptyMap();

            Map<String, Object> result = new LinkedHashMap<>();
            // Read from known config modules based on requested name
            String module = switch (configName.toLowerCase()) {
                // Matching ignores case and is limited to five module names. For example,
                // "Teleport" lowercases to "teleport" and reads that module, while "economy"
                // reaches default and yields an empty map.
                case "core" -> "core";
                case "utility" -> "utility";
                case "teleport" -> "teleport";
                case "moderation" -> "moderation";
                case "security" -> "security";
                default -> null;
            };
            if (module == null) return Collections.emptyMap();

            // Each value is copied in as a String typed as Object. The LinkedHashMap keeps the
            // module's iteration order.
            for (Map.Entry<String, String> entry : cfgService.getModule(module).entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
            // Wraps a fresh copy, so later changes in the service do not show through, and callers
            // cannot write to the map.
            return Collections.unmodifiableMap(result);
        }

        @Override
        public void sendMessage(Player player, String message, Map<String, String> placeholders) {
            // A null player is ignored without error.
            if (player == null) return;
            // The text is formatted by the plugin for this player, with the placeholders applied,
            // before it is sent.
            player.sendMessage(plugin.format(player, message, placeholders));
        }

        @Override public ExecutionHandler executionHandler() {
            // Looked up from CoreTuffProvider on every call rather than stored, so the context
            // always returns whatever the provider holds at that moment.
            return CoreTuffProvider.getExecutionHandler();
        }

        @Override public TeleportHandler teleportHandler() {
            return CoreTuffProvider.getTeleportHandler();
        }

        @Override public DelayedTeleporter delayedTeleporter() {
            return CoreTuffProvider.getDelayedTeleporter();
        }

        @Override public TpManager tpManager() {
            return CoreTuffProvider.getTpManager();
        }

        @Override public EconomyApi getEconomyApi() {
            // The economy APIs are likewise fetched from the plugin on each call.
            return plugin.getEconomyApi();
        }

        @Override public TransactionApi getTransactionApi() {
            return plugin.getTransactionApi();
        }

        @Override public InterestApi getInterestApi() {
            return plugin.getInterestApi();
        }
    }
}
