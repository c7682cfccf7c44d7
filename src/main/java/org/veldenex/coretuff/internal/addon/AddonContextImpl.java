/*
 * Gives one addon its own view of the core: its manifest, folders, logger, granted capabilities
 * and trust level, plus the shared economy, scheduler, platform and placeholder services, all
 * fixed at construction. Most methods hand back what the constructor stored, and addonName and
 * addonVersion read through to the manifest. Three methods do more work at call time.
 * configSnapshot and sendMessage look up the running CoreTuff plugin instance, and
 * getConfiguration asks the config manager for a file keyed by the manifest id.
 * LifecycleManagerImpl builds one of these per addon in injectAndLoad, before the addon's onLoad
 * runs.
 */
package org.veldenex.coretuff.internal.addon;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.veldenex.coretuff.Addons.runtime.AddonManager;
import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.api.addon.AddonContext;
import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;
import org.veldenex.coretuff.api.config.AddonConfig;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;
import org.veldenex.coretuff.api.placeholder.PlaceholderRegistrar;
import org.veldenex.coretuff.api.platform.Platform;
import org.veldenex.coretuff.api.scheduler.Scheduler;
import org.veldenex.coretuff.internal.config.AddonConfigManager;

/**
 * Implementation of {@link AddonContext} that provides addons with access to CoreTuff APIs.
 * Each addon gets its own context instance with addon-specific data folders and capabilities.
 */
public class AddonContextImpl implements AddonContext {

  private final AddonManifest manifest;
  private final File dataFolder;
  private final File configsFolder;
  private final File logsFolder;
  private final File cacheFolder;
  private final File jarFile;
  private final Logger logger;
  /**
   * Stored as passed, with no copy made here, so grantedCapabilities() returns the same set object
   * the lifecycle manager registered with the security manager.
   */
  private final Set<Capability> grantedCapabilities;
  private final TrustLevel trustLevel;
  private final boolean folia;
  private final String coreVersion;
  private final EconomyApi economyApi;
  private final TransactionApi transactionApi;
  private final InterestApi interestApi;
  private final Scheduler scheduler;
  private final Platform platform;
  private final PlaceholderRegistrar placeholderRegistrar;
  /**
   * Used only by getConfiguration, which scopes every file the addon asks for under this context's
   * manifest id.
   */
  private final AddonConfigManager configManager;

  /**
   * No argument is checked. A null manifest only fails later, when addonName, addonVersion or
   * getConfiguration dereference it.
   */
  public AddonContextImpl(
      AddonManifest manifest,
      File dataFolder,
      File configsFolder,
      File logsFolder,
      File cacheFolder,
      File jarFile,
      Logger logger,
      Set<Capability> grantedCapabilities,
      TrustLevel trustLevel,
      boolean folia,
      String coreVersion,
      EconomyApi economyApi,
      TransactionApi transactionApi,
      InterestApi interestApi,
      Scheduler scheduler,
      Platform platform,
      PlaceholderRegistrar placeholderRegistrar,
      AddonConfigManager configManager) {
    this.manifest = manifest;
    this.dataFolder = dataFolder;
    this.configsFolder = configsFolder;
    this.logsFolder = logsFolder;
    this.cacheFolder = cacheFolder;
    this.jarFile = jarFile;
    this.logger = logger;
    this.grantedCapabilities = grantedCapabilities;
    this.trustLevel = trustLevel;
    this.folia = folia;
    this.coreVersion = coreVersion;
    this.economyApi = economyApi;
    this.transactionApi = transactionApi;
    this.interestApi = interestApi;
    this.scheduler = scheduler;
    this.platform = platform;
    this.placeholderRegistrar = placeholderRegistrar;
    this.configManager = configManager;
  }

  @Override
  public AddonManifest manifest() {
    return manifest;
  }

  @Override
  public String addonName() {
    return manifest.name();
  }

  @Override
  public String addonVersion() {
    return manifest.version();
  }

  @Override
  public String coreVersion() {
    return coreVersion;
  }

  @Override
  public boolean isFolia() {
    return folia;
  }

  @Override
  public File addonDataFolder() {
    return dataFolder;
  }

  @Override
  public File addonJar() {
    return jarFile;
  }

  @Override
  public File configsDir() {
    return configsFolder;
  }

  @Override
  public File logsDir() {
    return logsFolder;
  }

  @Override
  public File cacheDir() {
    return cacheFolder;
  }

  @Override
  public Logger logger() {
    return logger;
  }

  @Override
  public Set<Capability> grantedCapabilities() {
    return grantedCapabilities;
  }

  @Override
  public TrustLevel trustLevel() {
    return trustLevel;
  }

  @Override
  public Scheduler scheduler() {
    return scheduler;
  }

  @Override
  public Platform platform() {
    return platform;
  }

  @Override
  public Map<String, Object> configSnapshot(String configName) {
    // This context's addon plays no part in the lookup: only the core plugin instance and
    // configName reach the static helper, so two addons asking for the same name get the same
    // snapshot.
    return AddonManager.SimpleAddonContext.configSnapshot(JavaPlugin.getPlugin(CoreTuff.class), configName);
  }

  @Override
  public AddonConfig getConfiguration(String fileName) {
    // The id comes from the manifest and not from the caller, so an addon can only name the file,
    // never the owning addon.
    return configManager.create(manifest.id(), fileName);
  }

  @Override
  public void sendMessage(Player player, String message, Map<String, String> placeholders) {
    // A null player drops the message silently. Otherwise the core plugin formats the text for
    // that player with the placeholder map before sending it.
    if (player == null) return;
    player.sendMessage(JavaPlugin.getPlugin(CoreTuff.class).format(player, message, placeholders));
  }

  @Override
  public EconomyApi getEconomyApi() {
    return economyApi;
  }

  @Override
  public TransactionApi getTransactionApi() {
    return transactionApi;
  }

  @Override
  public InterestApi getInterestApi() {
    return interestApi;
  }

  @Override
  public PlaceholderRegistrar getPlaceholderApi() {
    return placeholderRegistrar;
  }
}
