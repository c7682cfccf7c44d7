/*
 * Gathers server and JVM metrics for the dashboard and keeps a rolling five-minute history. start
 * launches a daemon single-thread executor that samples every 5 seconds into a capped list. It
 * also starts a Bukkit or Folia timer that counts chunks and entities on the game's scheduler and
 * caches the totals in volatile fields. collectSnapshot combines those cached counts with live
 * readings; getCurrent exposes one fresh snapshot as a map, while getHistory returns recent stored
 * samples, with the list guarded by historyLock.
 */
package org.veldenex.coretuff.dashboard.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.veldenex.coretuff.CoreTuff;

public final class MetricsCollector {

    private static final Logger LOG = Logger.getLogger(MetricsCollector.class.getName());
    private static final int SAMPLE_INTERVAL_MS = 5000;
    private static final int HISTORY_MINUTES = 5;
    /**
     * Number of retained samples: 5 * 60 * 1000 / 5000 = 60.
     */
    private static final int HISTORY_SIZE = (HISTORY_MINUTES * 60 * 1000) / SAMPLE_INTERVAL_MS;

    private final CoreTuff plugin;
    /**
     * Ordered oldest first; every access holds historyLock because the sampler thread appends
     * while request threads read.
     */
    private final List<MetricsSnapshot> history = new ArrayList<>();
    private final Object historyLock = new Object();
    /**
     * Written by the server-scheduled task and read by other threads, hence volatile; both stay 0
     * until the first sync runs.
     */
    private volatile int cachedTotalChunks;
    private volatile int cachedTotalEntities;
    private volatile long lastSyncTimestamp;

    private ScheduledExecutorService scheduler;
    private volatile boolean running;

    public MetricsCollector(CoreTuff plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (running) return;
        running = true;

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ct-metrics");
            // A daemon thread cannot keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });

        scheduler.scheduleAtFixedRate(this::collectSample, 0, SAMPLE_INTERVAL_MS,
                java.util.concurrent.TimeUnit.MILLISECONDS);

        scheduleSyncWorldData();
    }

    private void scheduleSyncWorldData() {
        // Delay 1 and period 100 are in ticks, so at 20 TPS the counts refresh about every 5
        // seconds.
        if (plugin.isFolia()) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                    task -> syncWorldData(), 1, 100);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin,
                    this::syncWorldData, 1, 100);
        }
    }

    /**
     * Runs on the server scheduler rather than the ct-metrics thread; on failure the previous
     * cached totals stay in place.
     */
    private void syncWorldData() {
        try {
            int chunks = 0;
            int entities = 0;
            for (World world : Bukkit.getServer().getWorlds()) {
                chunks += world.getLoadedChunks().length;
                entities += world.getEntities().size();
            }
            this.cachedTotalChunks = chunks;
            this.cachedTotalEntities = entities;
            this.lastSyncTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            LOG.warning("Failed to sync world data: " + e.getMessage());
        }
    }

    public void stop() {
        running = false;
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    public Map<String, Object> getCurrent() {
        MetricsSnapshot snapshot = collectSnapshot();
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        // TPS is read again here instead of from the snapshot, and Folia reports a fixed 20.0 in
        // each of the three slots.
        result.put("tps", plugin.isFolia() ? new double[]{20.0, 20.0, 20.0} : Bukkit.getTPS());
        result.put("mspt", snapshot.mspt);
        result.put("memory", memoryMap(snapshot.memoryUsage));
        result.put("cpu", snapshot.cpuUsage);
        result.put("players", Map.of("online", snapshot.onlinePlayers, "max", snapshot.maxPlayers));
        result.put("worlds", Map.of("count", snapshot.worldCount,
                "chunks", snapshot.totalChunks, "entities", snapshot.totalEntities));
        result.put("uptime", snapshot.uptime);
        result.put("timestamp", snapshot.timestamp);
        return result;
    }

    public List<Map<String, Object>> getHistory(int minutes) {
        // Converts minutes to a sample count: 2 minutes gives 120000 / 5000 = 24, so with 60
        // stored samples from = 36 and the last 24 are returned. Requests over 5 minutes are
        // capped by what is stored; zero or a negative count puts from at or past size, giving an
        // empty list.
        int count = (minutes * 60 * 1000) / SAMPLE_INTERVAL_MS;
        synchronized (historyLock) {
            int size = history.size();
            int from = Math.max(0, size - Math.min(count, size));
            List<Map<String, Object>> result = new ArrayList<>();
            for (int i = from; i < size; i++) {
                MetricsSnapshot s = history.get(i);
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("timestamp", s.timestamp);
                m.put("tps", s.tps);
                m.put("mspt", s.mspt);
                // Heap used in MiB, e.g. 268435456 bytes becomes 256.0.
                m.put("memory", s.memoryUsage.getUsed() / 1024.0 / 1024.0);
                m.put("cpu", s.cpuUsage);
                m.put("players", s.onlinePlayers);
                result.add(m);
            }
            return result;
        }
    }

    private void collectSample() {
        try {
            // Exceptions are caught because a scheduleAtFixedRate task that throws has all its
            // later runs suppressed.
            MetricsSnapshot snapshot = collectSnapshot();
            synchronized (historyLock) {
                history.add(snapshot);
                if (history.size() > HISTORY_SIZE) {
                    // Drops the oldest sample once the list exceeds HISTORY_SIZE, holding it at 60
                    // entries.
                    history.removeFirst();
                }
            }
        } catch (Exception e) {
            LOG.warning("Failed to collect metrics: " + e.getMessage());
        }
    }

    private MetricsSnapshot collectSnapshot() {
        org.bukkit.Server server = Bukkit.getServer();
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();

        double[] tps;
        try {
            tps = plugin.isFolia() ? new double[]{20.0, 20.0, 20.0} : server.getTPS();
        } catch (Exception e) {
            tps = new double[]{20.0, 20.0, 20.0};
        }

        double mspt = 0.0;
        try {
            java.lang.reflect.Method getAverageTickTime = server.getClass().getMethod("getAverageTickTime");
            // The cast to Double means an unexpected return type also lands in the catch and
            // leaves mspt at 0.0.
            mspt = (Double) getAverageTickTime.invoke(server);
        } catch (Exception ignored) {
            // Not every server exposes getAverageTickTime; mspt stays 0.0
        }

        MemoryUsage heapUsage = memBean.getHeapMemoryUsage();

        double cpuLoad = 0.0;
        if (osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean) {
            // The 0–1 fraction is scaled to percent, e.g. 0.35 becomes 35.0; without the com.sun
            // bean the value stays 0.0.
            cpuLoad = sunOsBean.getProcessCpuLoad() * 100;
        }

        int onlinePlayers = server.getOnlinePlayers().size();
        int maxPlayers = server.getMaxPlayers();
        int worldCount = server.getWorlds().size();
        // Chunk and entity totals come from the cache filled by syncWorldData, not from the worlds
        // directly.
        int totalChunks = cachedTotalChunks;
        int totalEntities = cachedTotalEntities;
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();

        return new MetricsSnapshot(
                System.currentTimeMillis(),
                tps, mspt, heapUsage, cpuLoad,
                onlinePlayers, maxPlayers, worldCount, totalChunks,
                totalEntities, uptime);
    }

    private Map<String, Object> memoryMap(MemoryUsage usage) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("used", usage.getUsed() / 1024.0 / 1024.0);
        m.put("max", usage.getMax() / 1024.0 / 1024.0);
        m.put("committed", usage.getCommitted() / 1024.0 / 1024.0);
        m.put("init", usage.getInit() / 1024.0 / 1024.0);
        // getMax is -1 when no maximum is defined, so the percentage is computed only for a
        // positive max; e.g. 256 MiB used of 1024 MiB gives 25.0.
        m.put("usedPercent", usage.getMax() > 0 ? usage.getUsed() * 100.0 / usage.getMax() : 0.0);
        return m;
    }

    private record MetricsSnapshot(
            long timestamp,
            double[] tps,
            double mspt,
            MemoryUsage memoryUsage,
            double cpuUsage,
            int onlinePlayers,
            int maxPlayers,
            int worldCount,
            int totalChunks,
            int totalEntities,
            long uptime) {}
}
