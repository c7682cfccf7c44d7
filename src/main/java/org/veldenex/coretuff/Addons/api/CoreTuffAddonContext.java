/*
 * Defines what an addon can ask of the core: its own name and version, the core version and the
 * Folia flag, its data folder, jar and logger, read-only config snapshots, player messaging with
 * placeholders, the teleport handlers and the three economy APIs. AddonManager.SimpleAddonContext
 * implements it for addons loaded from jars that name a main class.
 */
package org.veldenex.coretuff.Addons.api;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.veldenex.coretuff.Features.Teleportation.DelayedTeleporter;
import org.veldenex.coretuff.Features.Teleportation.Handler.ExecutionHandler;
import org.veldenex.coretuff.Features.Teleportation.Handler.TeleportHandler;
import org.veldenex.coretuff.Features.Teleportation.TpManager;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;

public interface CoreTuffAddonContext {
    String addonName();

    String addonVersion();

    String coreVersion();

    boolean isFolia();

    File addonDataFolder();

    File addonJar();

    Logger logger();

    /**
     * SimpleAddonContext returns an unmodifiable map, which is empty for a null or unrecognised
     * name.
     */
    Map<String, Object> configSnapshot(String configName);

    void sendMessage(Player player, String message, Map<String, String> placeholders);

    ExecutionHandler executionHandler();

    TeleportHandler teleportHandler();

    DelayedTeleporter delayedTeleporter();

    TpManager tpManager();

    // Economy API
    EconomyApi getEconomyApi();
    TransactionApi getTransactionApi();
    InterestApi getInterestApi();

}
