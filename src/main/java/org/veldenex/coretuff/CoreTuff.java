/*
 * Bukkit entry point that builds the plugin's services one after another in onEnable and keeps
 * each in a field. The fields serve the getters and the inner command class, which reads
 * coreConfigLoader, dumpService and diagnosticDumpService, so /coretuff is registered only after
 * all of them exist. A failed EULA check or database open returns early and leaves the later
 * fields null. format combines the caller's {key} values, the platform's placeholder registrar and
 * Bukkit colour codes, and the command uses it for its permission message.
 */
package org.veldenex.coretuff;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.veldenex.coretuff.Addons.runtime.AddonManager;
import org.veldenex.coretuff.Features.Database.DumpService;
import org.veldenex.coretuff.Utility.CoreConfigLoader;
import org.veldenex.coretuff.Utility.EulaManager;
import org.veldenex.coretuff.Utility.Diagnostic.DiagnosticDumpService;
import org.veldenex.coretuff.Utility.Diagnostic.ExceptionRingBuffer;
import org.veldenex.coretuff.Utility.Diagnostic.collectors.AddonCollector;
import org.veldenex.coretuff.Utility.Diagnostic.collectors.ConfigVersionCollector;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;
import org.veldenex.coretuff.dashboard.DashboardModule;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistration;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;
import org.veldenex.coretuff.database.config.ConfigDatabase;
import org.veldenex.coretuff.database.config.ConfigurationService;
import org.veldenex.coretuff.database.config.DatabaseConfigProvider;
import org.veldenex.coretuff.editor.EditorModule;
import org.veldenex.coretuff.internal.platform.PlatformImpl;

/**
 * The plugin's main class. Nothing starts until the EULA in eula.txt is accepted; then the
 * configuration database, the settings, the addon platform, the dump services, the dashboard, the
 * web editor link and the /coretuff command start in that order, and stop in the reverse.
 */
public final class CoreTuff extends JavaPlugin {

    /**
     * Each field stays null when onEnable returns early, which is why onDisable checks every one
     * before stopping it.
     */
    private ConfigurationService configurationService;
    private ConfigDatabase databaseManager;
    private CoreConfigLoader coreConfigLoader;
    private SettingsRegistry settingsRegistry;
    private PlatformImpl platform;
    private AddonManager addonManager;
    private DiagnosticDumpService diagnosticDumpService;
    private DumpService dumpService;
    private DashboardModule dashboardModule;
    private EditorModule editorModule;

    @Override
    public void onEnable() {
        // Returns before any field is assigned, so onDisable's null checks skip everything.
        if (!new EulaManager(this).isAccepted()) {
            getLogger().severe("The CoreTuff EULA is not accepted. Set accepted: true in "
                    + new File(getDataFolder(), "eula.txt").getPath() + " and restart the server.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Both must come first because the settings, the loader and the command read through them.
        // If init succeeds but connect throws, configurationService is already set, so onDisable's
        // check still lets it shut down.
        try {
            configurationService = new ConfigurationService(this);
            configurationService.init();
            databaseManager = new ConfigDatabase();
            databaseManager.connect(this);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to open the configuration database", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // The loader gets its values through configurationService; the command's nopermission
        // message is read from it.
        coreConfigLoader = new CoreConfigLoader();
        coreConfigLoader.setConfigurationService(configurationService);

        settingsRegistry = new SettingsRegistry();
        SettingsRegistration.registerAll(settingsRegistry);
        // Stored values replace the defaults, read back in their types (3 as a number, not "3").
        for (String module : settingsRegistry.getAllModules()) {
            // One provider per module. Only keys present in the stored module map are copied, so a
            // module with nothing stored keeps all its defaults, and each copied value is recorded
            // as set by "database".
            DatabaseConfigProvider stored = new DatabaseConfigProvider(module);
            stored.setConfigurationService(configurationService);
            for (String key : configurationService.getModule(module).keySet()) {
                settingsRegistry.setSetting(module, key, stored.getConfig().get(key), "database");
            }
        }

        // No economy in this program, so the platform gets no economy, transaction or interest API.
        File data = getDataFolder();
        // Arguments are the plugin name and version, the Folia check, the addons, configs, logs
        // and cache folders under the data folder, the plugin's class loader and the plugin
        // itself.
        platform = new PlatformImpl(getName(), getPluginMeta().getVersion(), isFolia(),
                new File(data, "addons"), new File(data, "configs"), new File(data, "logs"),
                new File(data, "cache"), getClass().getClassLoader(), this, null, null, null);
        // AddonManager takes the platform built above, so it must come after it; the log line
        // shows what loadAddons loaded.
        addonManager = new AddonManager(this, platform);
        addonManager.loadAddons();
        getLogger().info("Addons loaded: " + addonManager.getLoadedAddonNames());

        // The ring buffer is created here and held only by the dump service. The platform's
        // diagnostic registry is attached too, so this must run after the platform exists.
        diagnosticDumpService = new DiagnosticDumpService(this, new ExceptionRingBuffer());
        diagnosticDumpService.registerCollector(new AddonCollector(this));
        diagnosticDumpService.registerCollector(new ConfigVersionCollector(this));
        diagnosticDumpService.setProviderRegistry(platform.diagnosticRegistry());
        dumpService = new DumpService(this);

        // The dashboard and editor start after the settings registry and the addons are ready.
        dashboardModule = new DashboardModule(this);
        dashboardModule.start();
        editorModule = new EditorModule(this);
        editorModule.start();

        // The first argument is the fallback prefix, so the command is also reachable as
        // coretuff:coretuff.
        getServer().getCommandMap().register("coretuff", new CoreTuffCommand());
    }

    @Override
    public void onDisable() {
        // The editor and dashboard stop before addons are disabled, and the configuration service
        // and database go last, so anything stopping earlier can still read settings.
        if (editorModule != null) editorModule.stop();
        if (dashboardModule != null) dashboardModule.stop();
        if (addonManager != null) addonManager.disableAddons();
        if (configurationService != null) configurationService.shutdown();
        if (databaseManager != null) databaseManager.close();
    }

    /**
     * /coretuff dump | diagnostic | pair. The console may always run it, anyone else needs
     * coretuff.admin.
     */
    private final class CoreTuffCommand extends Command {

        private CoreTuffCommand() {
            super("coretuff");
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // Players and command blocks without coretuff.admin get the configurable nopermission
            // text run through format with no player and no {key} values.
            if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("coretuff.admin")) {
                sender.sendMessage(format(null, coreConfigLoader.getString("nopermission",
                        "&c You dont have permission to use this command!"), null));
                return true;
            }
            // Matched case-insensitively; a missing or unknown first argument falls to the usage
            // message.
            switch (args.length > 0 ? args[0].toLowerCase() : "") {
                // dumpAll runs off the main thread, and the reply is sent from that task.
                case "dump" -> getServer().getScheduler().runTaskAsynchronously(CoreTuff.this,
                        () -> sender.sendMessage(dumpService.dumpAll().message()));
                // The diagnostic dump runs on the calling thread; the result message is the
                // written path on success and the error text otherwise.
                case "diagnostic" -> {
                    DiagnosticDumpService.DiagnosticResult result = diagnosticDumpService.generate();
                    sender.sendMessage(result.success() ? "Diagnostic dump written to " + result.message()
                            : "Diagnostic dump failed: " + result.message());
                }
                case "pair" -> {
                    // Looked up through the static instance, not the dashboardModule field, and
                    // checked for running since it may have failed to start.
                    DashboardModule dashboard = DashboardModule.getInstance();
                    if (dashboard == null || !dashboard.isRunning()) {
                        sender.sendMessage("The dashboard is not running.");
                        return true;
                    }
                    String serverName = getServer().getName();
                    // The session is tied to the console and to a name-based UUID:
                    // nameUUIDFromBytes always gives the same id for the same server name. A null
                    // code means the pairing service refused a new session.
                    String code = dashboard.getPairingService().generateCode("console", serverName,
                            UUID.nameUUIDFromBytes(serverName.getBytes()).toString());
                    sender.sendMessage(code != null ? "Dashboard pair code: " + code
                            : "Maximum pair sessions reached. Try again later.");
                }
                default -> sender.sendMessage("Usage: /coretuff <dump|diagnostic|pair>");
            }
            return true;
        }
    }

    /**
     * Fills {key} placeholders, then the platform's registered %namespace% placeholders, then
     * turns & colour codes into colours.
     */
    public String format(Player player, String message, Map<String, String> placeholders) {
        // Order matters: {key} values go in first, so a value may carry % placeholders or & codes
        // that the later steps still process. With {name} set to "&aSteve", "Hi {name}" becomes
        // "Hi &aSteve" and then shows Steve in green.
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        // Before the platform exists only the {key} values and colour codes are applied.
        if (platform != null) {
            message = platform.placeholderRegistrar().resolve(message, player);
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Re-reads the configuration cache from the database and the config readers built on it.
     */
    public void reloadPluginState() {
        // The cache is invalidated first so the loader's reload reads fresh database values, not
        // cached ones.
        configurationService.invalidateCache();
        coreConfigLoader.reload();
    }

    /**
     * Folia is recognised by the presence of its regionised server class.
     */
    public boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The version's pre-release suffix, "dev" for 1.0.0-dev; "stable" without one.
     */
    public String getChannel() {
        // Only the first dash counts: 2.1.0-beta-3 gives "beta-3", and a version without a dash
        // gives "stable".
        String version = getPluginMeta().getVersion();
        int dash = version.indexOf('-');
        return dash < 0 ? "stable" : version.substring(dash + 1);
    }

    public boolean isDevMode() {
        // Exact match, so a channel such as dev-2 is not dev mode.
        return "dev".equals(getChannel());
    }

    /**
     * Each getter returns null until onEnable has set that field, and stays null if enabling
     * stopped earlier.
     */
    public ConfigurationService getConfigurationService() { return configurationService; }
    public ConfigDatabase databaseManager() { return databaseManager; }
    public CoreConfigLoader getCoreConfigLoader() { return coreConfigLoader; }
    public SettingsRegistry getSettingsRegistry() { return settingsRegistry; }
    public AddonManager getAddonManager() { return addonManager; }

    // Economy, moderation, warps, jails and kits are not in this program.
    public EconomyApi getEconomyApi() { return null; }
    public TransactionApi getTransactionApi() { return null; }
    public InterestApi getInterestApi() { return null; }
    public Object economyService() { return null; }
    public Object moderationService() { return null; }
    public Object warpService() { return null; }
    public Object jailService() { return null; }
    public Object kitService() { return null; }
}
