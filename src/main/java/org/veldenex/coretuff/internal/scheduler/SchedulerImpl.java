package org.veldenex.coretuff.internal.scheduler;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.veldenex.coretuff.api.scheduler.Scheduler;

/**
 * Scheduler on the Bukkit scheduler, or on Folia's global region, async and entity schedulers when
 * running on Folia. Folia refuses delays below one tick, so those are raised to one there.
 */
public class SchedulerImpl implements Scheduler {

    private final Plugin plugin;
    private final boolean folia;

    public SchedulerImpl(Plugin plugin, boolean folia) {
        this.plugin = plugin;
        this.folia = folia;
    }

    @Override
    public void run(Runnable task) {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    @Override
    public void runLater(Runnable task, long delayTicks) {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1, delayTicks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    @Override
    public void runRepeating(Runnable task, long delayTicks, long period) {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                    Math.max(1, delayTicks), period);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, period);
        }
    }

    /**
     * The future completes once the task has run, exceptionally when it threw.
     */
    @Override
    public CompletableFuture<Void> runAsync(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Runnable tracked = () -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        };
        if (folia) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> tracked.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, tracked);
        }
        return future;
    }

    /**
     * Off Folia there are no regions, so the task runs on the main thread.
     */
    @Override
    public void runEntity(Entity entity, Runnable task) {
        if (folia) {
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            run(task);
        }
    }

    @Override
    public Plugin plugin() {
        return plugin;
    }

    @Override
    public boolean isFolia() {
        return folia;
    }
}
