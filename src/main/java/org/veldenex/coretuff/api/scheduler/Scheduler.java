package org.veldenex.coretuff.api.scheduler;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * CoreTuff scheduler abstraction.
 *
 * Platform-safe scheduling layer that supports both
 * Bukkit/Paper and Folia execution models.
 */
public interface Scheduler {

    /**
     * Run a task.
     */
    void run(Runnable task);

    /**
     * Run a task after a delay (ticks).
     */
    void runLater(Runnable task, long delayTicks);

    /**
     * Run a repeating task.
     */
    void runRepeating(Runnable task, long delayTicks, long period);

    /**
     * Run an async task.
     */
    CompletableFuture<Void> runAsync(Runnable task);

    /**
     * Run a task tied to an entity (Folia-aware).
     */
    void runEntity(Entity entity, Runnable task);

    /**
     * Get the plugin owning this scheduler.
     */
    Plugin plugin();

    /**
     * Detect if running on Folia.
     */
    boolean isFolia();
}
