/*
 * Names the permissions an addon can list in its manifest's requested set and that its context
 * reports as granted.
 */
package org.veldenex.coretuff.api.addon;

/**
 * Permissions an addon can request.
 */
public enum Capability {

    ECONOMY,
    TRANSACTIONS,
    HOMES,
    WARPS,
    PLAYER_DATA,
    PLACEHOLDER_API,
    WEB,
    SCHEDULER,
    CONFIG,
    DISCORD,
    TELEPORTATION,
    EXECUTION,
    LAND,
    MODERATION,
    KITS,
    SECURITY,
    UTILITY,
    ANALYTICS,
    PLAYER;
}
