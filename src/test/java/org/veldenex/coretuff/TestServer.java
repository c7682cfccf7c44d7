package org.veldenex.coretuff;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import standin.StandInServer;

/**
 * The stand-in server with the built plug-in in dir/plugins, run in this JVM. Until the first start,
 * settings are written to the H2 file as an admin does with H2's Shell; the web editor link is
 * switched off there, so no run reaches the editor website.
 */
public final class TestServer implements AutoCloseable {
    public final Path dir;
    public StandInServer server;
    public CoreTuff plugin;

    private TestServer(Path dir) {
        this.dir = dir;
    }

    public static TestServer start(Path dir) throws Exception {
        Path eula = dir.resolve("plugins/CoreTuff/eula.txt");
        Files.createDirectories(eula.getParent());
        Files.writeString(eula, "accepted: true\n");
        return startWithoutEula(dir);
    }

    public static TestServer startWithoutEula(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/CoreTuff"));
        Files.copy(Path.of(System.getProperty("coretuff.jar")), dir.resolve("plugins/CoreTuff.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        TestServer ts = new TestServer(dir);
        ts.set("editor", "editor.enabled", "false");
        ts.boot();
        return ts;
    }

    private void boot() throws Exception {
        server = StandInServer.start(dir.toFile());
        plugin = (CoreTuff) server.getPluginManager().getPlugin("CoreTuff");
    }

    /** Through the running plug-in's ConfigurationService, or into the H2 file while it is stopped. */
    public TestServer set(String module, String key, String value) throws Exception {
        if (plugin != null && plugin.getConfigurationService() != null) {
            plugin.getConfigurationService().set(module, key, value);
            return this;
        }
        String url = "jdbc:h2:" + dir.resolve("plugins/CoreTuff/coretuff").toAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url)) {
            conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/config-schema.sql'");
            PreparedStatement stmt = conn.prepareStatement("MERGE INTO config_entries (module, config_key, "
                    + "config_value, version, updated_at) KEY(module, config_key) VALUES (?, ?, ?, 1, 0)");
            stmt.setString(1, module);
            stmt.setString(2, key);
            stmt.setString(3, value);
            stmt.executeUpdate();
        }
        return this;
    }

    public void restart() throws Exception {
        close();
        boot();
    }

    /** Runs a console command line as an admin and waits for its first reply. */
    public List<String> command(String line) throws Exception {
        List<String> replies = new CopyOnWriteArrayList<>();
        CommandSender sender = new CommandSender() {
            @Override public void sendMessage(String message) { replies.add(message); }
            @Override public boolean hasPermission(String name) { return true; }
            @Override public String getName() { return "test-admin"; }
        };
        Bukkit.getScheduler().callSyncMethod(plugin, () -> Bukkit.dispatchCommand(sender, line)).get();
        for (int i = 0; i < 1200 && replies.isEmpty(); i++) {
            Thread.sleep(100);
        }
        return replies;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = null;
        plugin = null;
    }
}
