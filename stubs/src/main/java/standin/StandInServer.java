// A stand-in for a Paper server, not the real one: it loads plugins, runs their commands and tasks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Loads plugins/*.jar from their paper-plugin.yml on top of libraries/*.jar, enables them on a main
 * thread that ticks 20 times a second, and is its own plugin manager, command map and schedulers.
 * One world named "world", no players, no network listener.
 */
public final class StandInServer implements Server, PluginManager, CommandMap, BukkitScheduler,
        GlobalRegionScheduler, AsyncScheduler {
    private static final Logger LOG = Logger.getLogger("");
    private static final long TICK_NANOS = 50_000_000L;
    /** Per-second weights of the 1, 5 and 15 minute TPS averages. */
    private static final double[] TPS_WEIGHTS = {Math.exp(-1 / 60.0), Math.exp(-1 / 300.0), Math.exp(-1 / 900.0)};
    private static final World WORLD = new World() {
        @Override public String getName() { return "world"; }
        @Override public Chunk[] getLoadedChunks() { return new Chunk[0]; }
        @Override public List<Entity> getEntities() { return List.of(); }
    };
    private static boolean loggingToStdout;

    private final File dir;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private final double[] tps = {20, 20, 20};
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { LOG.info(message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private volatile boolean running = true;
    private volatile long tick;

    private StandInServer(File dir) {
        this.dir = dir;
    }

    /** Starts a server in serverDir and returns once its plugins are enabled. */
    public static StandInServer start(File serverDir) {
        logToStdout();
        long begin = System.nanoTime();
        StandInServer server = new StandInServer(serverDir);
        Bukkit.setServer(server);
        server.mainThread.start();
        server.loadPlugins();
        server.onMainThread(() -> server.plugins.forEach(server::enablePlugin));
        LOG.info(String.format("Done (%.3fs)! Type \"stop\" to stop the server.", (System.nanoTime() - begin) / 1e9));
        return server;
    }

    /** Runs a server in the current folder; each line read is a console command, "stop" stops it. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            if (command.equals("stop")) {
                server.stop();
                System.exit(0);
            } else if (!command.isEmpty()) {
                server.runTask(null, () -> server.dispatchCommand(server.console, command));
            }
        }
    }

    /** Disables the plugins in reverse order and ends every thread of this server. */
    public void stop() {
        LOG.info("Stopping the server");
        onMainThread(() -> plugins.reversed().forEach(this::disablePlugin));
        running = false;
        try {
            mainThread.join();
            asyncPool.shutdownNow();
            asyncPool.awaitTermination(10, TimeUnit.SECONDS);
            for (URLClassLoader loader : loaders) {
                loader.close();
            }
        } catch (InterruptedException | IOException e) {
            throw new IllegalStateException("The server did not stop cleanly", e);
        }
    }

    /** Runs the action on the main thread and waits for it. */
    private void onMainThread(Runnable action) {
        try {
            callSyncMethod(null, () -> {
                action.run();
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Console lines go to stdout as "[HH:mm:ss LEVEL] [Logger] message". */
    private static synchronized void logToStdout() {
        if (loggingToStdout) {
            return;
        }
        loggingToStdout = true;
        for (Handler handler : LOG.getHandlers()) {
            LOG.removeHandler(handler);
        }
        LOG.addHandler(new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName() == null ? "" : record.getLoggerName();
                name = name.isEmpty() ? "" : "[" + name.substring(name.lastIndexOf('.') + 1) + "] ";
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                return String.format("[%tT %s] %s%s%n%s", record.getMillis(), record.getLevel(), name,
                        formatMessage(record), trace);
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
    }

    /** A jar that can't be loaded is logged and skipped. */
    private void loadPlugins() {
        // Plugins load and enable in the sorted order of their jar file names, and dependencies
        // declared in paper-plugin.yml are not read, whereas Paper orders plugins by their
        // declared dependencies.
        URLClassLoader libraries = new URLClassLoader(jarUrls(new File(dir, "libraries")), getClass().getClassLoader());
        loaders.add(libraries);
        File pluginsDir = new File(dir, "plugins");
        for (URL jar : jarUrls(pluginsDir)) {
            try (JarFile jarFile = new JarFile(new File(jar.toURI()));
                 InputStreamReader reader = new InputStreamReader(
                         jarFile.getInputStream(jarFile.getJarEntry("paper-plugin.yml")), StandardCharsets.UTF_8)) {
                PluginDescriptionFile description = new PluginDescriptionFile(reader);
                URLClassLoader loader = new URLClassLoader(new URL[] {jar}, libraries);
                loaders.add(loader);
                LOG.info("Loading " + description.getName() + " v" + description.getVersion());
                JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
                plugin.init(this, description, new File(pluginsDir, description.getName()));
                plugins.add(plugin);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    private static URL[] jarUrls(File folder) {
        File[] jars = folder.listFiles((parent, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return new URL[0];
        }
        Arrays.sort(jars);
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            try {
                urls[i] = jars[i].toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return urls;
    }

    private void enablePlugin(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Runs the due tasks each tick, 20 ticks a second, and measures the real rate every 20 ticks. */
    private void tickLoop() {
        long next = System.nanoTime();
        long second = next;
        while (running) {
            tick++;
            for (Task task : tasks) {
                if (task.due <= tick) {
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    task.run();
                }
            }
            long now = System.nanoTime();
            if (tick % 20 == 0) {
                double rate = Math.min(20, 20e9 / (now - second));
                second = now;
                synchronized (tps) {
                    for (int i = 0; i < tps.length; i++) {
                        tps[i] = tps[i] * TPS_WEIGHTS[i] + rate * (1 - TPS_WEIGHTS[i]);
                    }
                }
            }
            next = Math.max(next + TICK_NANOS, now - TICK_NANOS);
            for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
        }
    }

    /** A task of a plugin (null for the server's own) on the main thread or the async pool. */
    private static final class Task implements BukkitTask, ScheduledTask, Runnable {
        /**
         * Tasks in this stub have no way to be cancelled, unlike Paper's BukkitTask and
         * ScheduledTask, so a repeating task keeps running until the server stops.
         */
        private final Plugin plugin;
        private final Consumer<Task> action;
        private final long period;
        private volatile long due;

        private Task(Plugin plugin, Consumer<Task> action, long due, long period) {
            this.plugin = plugin;
            this.action = action;
            this.due = due;
            this.period = period;
        }

        @Override
        public void run() {
            try {
                action.accept(this);
            } catch (Throwable e) {
                (plugin != null ? plugin.getLogger() : LOG).log(Level.WARNING, "A task threw an exception", e);
            }
        }
    }

    /** A delay below one tick runs on the next tick; a period of 0 or less runs once. */
    private Task schedule(Plugin plugin, Consumer<Task> action, long delay, long period) {
        // A delay or period below one tick is raised to one here, while Paper's global region
        // scheduler rejects such values in runDelayed and runAtFixedRate with
        // IllegalArgumentException.
        Task task = new Task(plugin, action, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    private Task async(Plugin plugin, Consumer<Task> action) {
        Task task = new Task(plugin, action, 0, 0);
        asyncPool.execute(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, t -> task.run());
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, 0, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task::accept, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        return schedule(plugin, task::accept, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return async(plugin, task::accept);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Only onDisable runs here: the plugin's scheduled tasks stay queued and keep running,
        // whereas Paper cancels a disabled plugin's tasks and unregisters its listeners.
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        LOG.info("Disabling " + javaPlugin.getName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + javaPlugin.getName(), e);
        }
    }

    /** The command answers to its name and to fallbackPrefix:name; false when the name was taken. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // The command's aliases are not registered here, while Bukkit's command map registers each
        // alias under the fallback prefix and, when free, on its own too.
        String name = command.getName().toLowerCase();
        commands.put(fallbackPrefix.toLowerCase() + ":" + name, command);
        return commands.putIfAbsent(name, command) == null;
    }

    /** Runs the registered command named by the line's first word; any other answers "Unknown command". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public double[] getTPS() {
        synchronized (tps) {
            return tps.clone();
        }
    }

    @Override public String getName() { return "Paper stand-in"; }
    @Override public String getVersion() { return "1.0.0 (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.of(); }
    @Override public int getMaxPlayers() { return 20; }
    @Override public int getPort() { return 25565; }
    @Override public String getMotd() { return "A Minecraft Server"; }
    @Override public boolean hasWhitelist() { return false; }
    @Override public List<World> getWorlds() { return List.of(WORLD); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public CommandMap getCommandMap() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }
    @Override public AsyncScheduler getAsyncScheduler() { return this; }
}
