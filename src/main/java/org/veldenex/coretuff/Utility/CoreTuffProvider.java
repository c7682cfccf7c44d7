package org.veldenex.coretuff.Utility;

import org.veldenex.coretuff.Features.Teleportation.DelayedTeleporter;
import org.veldenex.coretuff.Features.Teleportation.Handler.ExecutionHandler;
import org.veldenex.coretuff.Features.Teleportation.Handler.TeleportHandler;
import org.veldenex.coretuff.Features.Teleportation.TpManager;

/**
 * Static access to the teleportation services for old-style addons. Teleportation is not part of
 * this program, so nothing sets them and each getter returns null.
 */
public final class CoreTuffProvider {
    private static ExecutionHandler executionHandler;
    private static TeleportHandler teleportHandler;
    private static DelayedTeleporter delayedTeleporter;
    private static TpManager tpManager;

    private CoreTuffProvider() {
    }

    public static ExecutionHandler getExecutionHandler() {
        return executionHandler;
    }

    public static TeleportHandler getTeleportHandler() {
        return teleportHandler;
    }

    public static DelayedTeleporter getDelayedTeleporter() {
        return delayedTeleporter;
    }

    public static TpManager getTpManager() {
        return tpManager;
    }
}
