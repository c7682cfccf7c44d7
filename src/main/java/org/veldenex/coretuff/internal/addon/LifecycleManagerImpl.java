/*
 * Drives an addon that AddonLoaderImpl has already loaded through onLoad, onEnable and onDisable.
 * injectAndLoad creates the addon's folders under the shared data, configs, logs and cache roots,
 * and builds an AddonContextImpl from the shared services held here. It then registers the granted
 * capabilities and trust level with the security manager before calling onLoad. The class keeps no
 * per-addon state, so the caller must keep the context returned in InjectResult and pass it to
 * enable, then later call disable with the same loaded entry.
 */
package org.veldenex.coretuff.internal.addon;

import java.io.File;
import java.net.URI;
import java.util.Set;
import java.util.logging.Logger;

import org.veldenex.coretuff.api.addon.AddonContext;
import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;
import org.veldenex.coretuff.api.placeholder.PlaceholderRegistrar;
import org.veldenex.coretuff.api.platform.Platform;
import org.veldenex.coretuff.api.scheduler.Scheduler;
import org.veldenex.coretuff.internal.config.AddonConfigManager;
import org.veldenex.coretuff.internal.logging.AddonLoggerFactory;
import org.veldenex.coretuff.internal.platform.PlatformSecurityManagerImpl;

public class LifecycleManagerImpl {

  private static final Logger LOG = Logger.getLogger(LifecycleManagerImpl.class.getName());

  /**
   * Parent of each addon's data folder. The folder name is the manifest id.
   */
  private final File addonsDir;
  private final File configsDir;
  private final File logsDir;
  private final File cacheDir;
  private final boolean folia;
  private final String coreVersion;
  private final EconomyApi economyApi;
  private final TransactionApi transactionApi;
  private final InterestApi interestApi;
  private final PlatformSecurityManagerImpl securityManager;
  private final Scheduler scheduler;
  private final Platform platform;
  private final PlaceholderRegistrar placeholderRegistrar;
  private final AddonConfigManager configManager;

  public LifecycleManagerImpl(File addonsDir, File configsDir, File logsDir, File cacheDir,
                             boolean folia, String coreVersion,
                             EconomyApi economyApi, TransactionApi transactionApi, InterestApi interestApi,
                             PlatformSecurityManagerImpl securityManager, Scheduler scheduler, Platform platform,
                             PlaceholderRegistrar placeholderRegistrar, AddonConfigManager configManager) {
    this.addonsDir = addonsDir;
    this.configsDir = configsDir;
    this.logsDir = logsDir;
    this.cacheDir = cacheDir;
    this.folia = folia;
    this.coreVersion = coreVersion;
    this.economyApi = economyApi;
    this.transactionApi = transactionApi;
    this.interestApi = interestApi;
    this.securityManager = securityManager;
    this.scheduler = scheduler;
    this.platform = platform;
    this.placeholderRegistrar = placeholderRegistrar;
    this.configManager = configManager;
  }

  /**
   * Builds the AddonContext, registers the granted capabilities and calls onLoad.
   * onEnable is triggered separately through enable().
   */
  public InjectResult injectAndLoad(
      AddonLoaderImpl.LoadedAddon loadedAddon,
      Set<Capability> granted,
      TrustLevel trustLevel) {

    AddonManifest manifest = loadedAddon.manifest();
    Logger logger = AddonLoggerFactory.create(manifest.id(), manifest.name());

    // Each folder is named by manifest id under its root. For example, id shop gives
    // addonsDir/shop, configsDir/shop, logsDir/shop and cacheDir/shop.
    File dataFolder = new File(addonsDir, manifest.id());
    if (!dataFolder.exists()) dataFolder.mkdirs();

    // Create subdirectories
    File addonConfigsDir = new File(configsDir, manifest.id());
    File addonLogsDir = new File(logsDir, manifest.id());
    File addonCacheDir = new File(cacheDir, manifest.id());
    // Calling mkdirs on a directory that already exists just returns false, so no existence check
    // is needed for these three.
    addonConfigsDir.mkdirs();
    addonLogsDir.mkdirs();
    addonCacheDir.mkdirs();

    // The AddonClassLoader constructor adds exactly one URL, the addon JAR, so index 0 is that
    // JAR. It is turned back into a File through its URI.
    AddonContext context = new AddonContextImpl(
        manifest,
        dataFolder,
        addonConfigsDir,
        addonLogsDir,
        addonCacheDir,
        new File(URI.create(loadedAddon.classLoader().getURLs()[0].toString())),
        logger,
        granted,
        trustLevel,
        folia,
        coreVersion,
        economyApi,
        transactionApi,
        interestApi,
        scheduler,
        platform,
        placeholderRegistrar,
        configManager);

    // Registration happens before onLoad, so the addon's onLoad already runs with its
    // capabilities. The failure branch below does not undo it; unregisterAddon is called from
    // disable.
    securityManager.registerAddonCapabilities(manifest.id(), granted, trustLevel);

    try {
      LOG.info("Loading addon: " + manifest.name() + " v" + manifest.version());
      loadedAddon.instance().onLoad(context);
      LOG.info("Loaded addon: " + manifest.name());
      return new InjectResult(true, context, null);
    } catch (Exception e) {
      LOG.severe("Failed to load addon '" + manifest.name() + "': " + e.getMessage());
      return new InjectResult(false, context, e.getMessage());
    }
  }

  /** Calls onEnable on the addon instance. Failures are logged but don't crash the server. */
  public void enable(AddonLoaderImpl.LoadedAddon loadedAddon, AddonContext context) {
    // The caller gets no signal of failure: an exception from onEnable is only logged.
    try {
      LOG.info("Enabling addon: " + loadedAddon.manifest().name());
      loadedAddon.instance().onEnable(context);
      LOG.info("Enabled addon: " + loadedAddon.manifest().name());
    } catch (Exception e) {
      LOG.severe("Failed to enable addon '" + loadedAddon.manifest().name() + "': " + e.getMessage());
    }
  }

  public void disable(AddonLoaderImpl.LoadedAddon loadedAddon) {
    // unregisterAddon sits after onDisable in the same try, so if onDisable throws, the addon's
    // capabilities stay registered.
    try {
      loadedAddon.instance().onDisable();
      securityManager.unregisterAddon(loadedAddon.manifest().id());
      LOG.info("Disabled addon: " + loadedAddon.manifest().name());
    } catch (Exception e) {
      LOG.severe("Failed to disable addon '" + loadedAddon.manifest().name() + "': " + e.getMessage());
    }
  }

  /**
   * error is null on success and holds the exception message on failure.
   */
  public record InjectResult(boolean success, AddonContext context, String error) {}
}
