/*
 * Defines everything the addon loader hands an addon. That covers its manifest and metadata, its
 * data folder, jar, configs, logs and cache locations, and scoped services such as a logger,
 * scheduler, platform and configuration access. It also exposes the granted capability set, the
 * trust level, player messaging by message key with placeholders, and the economy, transaction,
 * interest and placeholder APIs. How any of these are limited is left entirely to the implementing
 * class.
 */
package org.veldenex.coretuff.api.addon;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.veldenex.coretuff.api.config.AddonConfig;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;
import org.veldenex.coretuff.api.placeholder.PlaceholderRegistrar;
import org.veldenex.coretuff.api.platform.Platform;
import org.veldenex.coretuff.api.scheduler.Scheduler;

/**
 * Everything the loader gives an addon.
 */
public interface AddonContext {

    AddonManifest manifest();

    // Metadata
    String addonName();

    String addonVersion();

    String coreVersion();

    boolean isFolia();

    File addonDataFolder();

    File addonJar();

    // Filesystem boundaries
    File configsDir();

    File logsDir();

    File cacheDir();

    // Scoped services
    Logger logger();

    Set<Capability> grantedCapabilities();

    TrustLevel trustLevel();

    Scheduler scheduler();

    Platform platform();

    Map<String, Object> configSnapshot(String module);

    AddonConfig getConfiguration(String fileName);

    // Economy and players
    void sendMessage(Player player, String messageKey, Map<String, String> placeholders);

    EconomyApi getEconomyApi();

    TransactionApi getTransactionApi();

    InterestApi getInterestApi();

    PlaceholderRegistrar getPlaceholderApi();
}
