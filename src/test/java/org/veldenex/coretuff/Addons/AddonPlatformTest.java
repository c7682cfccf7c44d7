/*
 * Compiles small addon classes from source strings with the system Java compiler, jars them into
 * the plug-in's addons folder and starts a test server over them. It checks load order, version
 * and dependency refusals, granted capabilities, scheduler threads, addon configs, placeholders,
 * diagnostics and shutdown order. The addons report back only through System properties named t.*,
 * which setUp clears. The tests read those properties, polling with await for anything scheduled.
 * Messages of the CoreTuff logger are collected in logged for the checks on failures and warnings.
 */
package org.veldenex.coretuff.Addons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.TestServer;

/**
 * Addon jars built here from small classes: each addon appends its lifecycle calls to the system
 * property t.log and reports what its services did in other t.* properties.
 */
class AddonPlatformTest {

    /**
     * Source pasted into every addon class. log appends the entry and a space to t.log, so a test
     * reads the whole lifecycle order as one string such as "base:load base:enable ".
     */
    private static final String LOG = "static void log(String s) { put(\"t.log\", System.getProperty(\"t.log\", \"\") + s + \" \"); }"
            + " static void put(String k, String v) { System.setProperty(k, v); }";

    /** Scheduler, placeholder, diagnostic provider, AddonConfig, sendMessage and configSnapshot. */
    private static final String BASE_ENABLE = """
            c.getPlaceholderApi().register("base_greet", p -> "hello");
            ((org.veldenex.coretuff.internal.platform.PlatformImpl) c.platform()).registerDiagnosticProvider(
                    new org.veldenex.coretuff.api.diagnostics.DiagnosticProvider() {
                        public String sectionName() { return "Base Section"; }
                        public String diagnose() { return "base is fine"; }
                    });
            org.veldenex.coretuff.api.scheduler.Scheduler s = c.scheduler();
            long t0 = System.nanoTime();
            int[] n = {0};
            s.run(() -> put("t.run", Thread.currentThread().getName()));
            s.runLater(() -> put("t.later", Thread.currentThread().getName() + " " + (System.nanoTime() - t0) / 1000000), 10);
            s.runRepeating(() -> { if (++n[0] == 3) put("t.repeat", Thread.currentThread().getName()); }, 1, 2);
            s.runAsync(() -> put("t.asyncThread", Thread.currentThread().getName())).thenRun(() -> put("t.async", "done"));
            s.runAsync(() -> { throw new IllegalStateException("boom"); }).exceptionally(e -> { put("t.asyncErr", e.getMessage()); return null; });
            org.veldenex.coretuff.api.config.AddonConfig f = c.getConfiguration("settings.yml");
            f.set("greeting", "hi");
            f.save();
            org.veldenex.coretuff.api.config.AddonConfig g = c.getConfiguration("settings.yml");
            boolean m1 = g.migrate(2, "greeting: changed\\nlimits:\\n  max: 5\\n");
            boolean m2 = c.getConfiguration("settings.yml").migrate(2, "extra: 1\\n");
            org.veldenex.coretuff.api.config.AddonConfig h = c.getConfiguration("settings.yml");
            put("t.config", g.getString("greeting") + " " + m1 + " " + m2 + " " + h.getString("greeting") + " "
                    + h.getInt("limits.max") + " " + h.configVersion() + " " + h.contains("extra"));
            org.bukkit.entity.Player player = (org.bukkit.entity.Player) java.lang.reflect.Proxy.newProxyInstance(
                    Main.class.getClassLoader(), new Class<?>[] {org.bukkit.entity.Player.class},
                    (proxy, m, a) -> { if (m.getName().equals("sendMessage")) put("t.msg", (String) a[0]); return null; });
            c.sendMessage(player, "&aHi {name} %base_greet%", java.util.Map.of("name", "Bob"));
            put("t.snapshot", String.valueOf(c.configSnapshot("Core").get("t-key")));
            """;

    /**
     * A fresh folder for each test, used as the server's working folder; sources, classes and
     * addon jars are all written beneath it.
     */
    @TempDir
    Path dir;
    /** The plug-in's logger: the stand-in server replaces the root logger's handlers. */
    private final Logger pluginLog = Logger.getLogger("CoreTuff");
    /**
     * A copy-on-write list, so records published from server threads can be added while the test
     * thread searches it.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the raw message, without level or parameter substitution, so assertions compare
     * against the exact text passed to the logger.
     */
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void setUp() {
        pluginLog.addHandler(capture);
        // Properties are shared by the whole JVM, so values left by an earlier test would make
        // await return at once; every key starting with t. is removed.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("t."));
    }

    @AfterEach
    void tearDown() {
        // Detaching the handler stops later tests from filling this instance's list.
        pluginLog.removeHandler(capture);
    }

    /**
     * Five addons are involved. ext depends on base and carries a signature block and two
     * requested capabilities. old has a version range that excludes the running plug-in. legacyA
     * and legacyB use the old addon interface.
     */
    @Test
    void addonsOfBothKindsLoadInOrderGetServicesAndStop() throws Exception {
        newStyle("base", "", BASE_ENABLE);
        newStyle("ext", "dependencies: [base]\nrequestedCapabilities:\n  - SCHEDULER\n  - ECONOMY\n"
                + "signature:\n  algorithm: RSA\n  value: Zm9v\n",
                "put(\"t.trust\", c.trustLevel() + \" \" + c.grantedCapabilities());");
        // The later coretuffVersion line wins: "old" accepts only versions below the running one.
        newStyle("old", "coretuffVersion: <1.0.0\n", "");
        oldStyle("legacyA");
        oldStyle("legacyB");

        try (TestServer ts = TestServer.start(dir)) {
            String started = System.getProperty("t.log");
            // base is loaded and enabled completely before ext starts, matching ext's dependency
            // on it.
            assertTrue(started.startsWith("base:load base:enable ext:load ext:enable "), started);
            // The test does not fix the order between the two legacy addons, so it is read from
            // the log and reused for the list and shutdown checks.
            String first = started.indexOf("legacyA:enable") < started.indexOf("legacyB:enable") ? "legacyA" : "legacyB";
            String second = first.equals("legacyA") ? "legacyB" : "legacyA";
            // The loaded list holds the legacy addons first, then base and ext; old is absent
            // because it was refused.
            assertEquals(List.of(first, second, "base", "ext"), ts.plugin.getAddonManager().getLoadedAddonNames());
            assertTrue(logged.contains("Failed to load addon: Addon 'old' requires CoreTuff <1.0.0 but current version is "
                    + ts.plugin.getDescription().getVersion()), String.join("\n", logged));

            // A fake signature is not verified: public trust, ECONOMY refused
            assertEquals("TRUST_PUBLIC [SCHEDULER]", System.getProperty("t.trust"));
            assertTrue(logged.contains("Addon warning: Capability 'ECONOMY' was requested but not granted (trust level: TRUST_PUBLIC)"));

            // The main thread's name is fetched through callSyncMethod so the scheduler results
            // can be compared with it.
            String mainThread = Bukkit.getScheduler().callSyncMethod(ts.plugin, () -> Thread.currentThread().getName()).get();
            assertEquals(mainThread, await("t.run"));
            assertEquals(mainThread, await("t.repeat"));
            String later = await("t.later");
            // t.later holds "thread millis". Splitting at the last space keeps a thread name that
            // contains spaces whole.
            assertEquals(mainThread, later.substring(0, later.lastIndexOf(' ')));
            // 10 ticks at 20 ticks a second is 500 ms; the bound of 400 leaves slack for tick
            // timing.
            assertTrue(Long.parseLong(later.substring(later.lastIndexOf(' ') + 1)) >= 400, later);
            assertEquals("done", await("t.async"));
            // Read only after t.async has appeared. thenRun fires once the task has finished, and
            // the task sets t.asyncThread before that.
            assertNotEquals(mainThread, System.getProperty("t.asyncThread"));
            // The task's own exception reaches exceptionally, so its message "boom" is stored.
            assertEquals("boom", await("t.asyncErr"));

            // g keeps "hi" after its own migrate. The first migrate to version 2 returns true; the
            // second, on a fresh handle, returns false. h keeps the user's greeting "hi" over the
            // template's "changed". h gains limits.max 5, reports version 2 and lacks the refused
            // "extra".
            assertEquals("hi true false hi 5 2 false", System.getProperty("t.config"));
            // The migrated file is written under configs/<addon id>/ with its version stored as
            // config-version.
            assertTrue(Files.readString(dir.resolve("plugins/CoreTuff/configs/base/settings.yml")).contains("config-version: 2"));

            // &a becomes the section-sign colour code, {name} comes from the map, and %base_greet%
            // comes from the placeholder that base registered.
            assertEquals("\u00a7aHi Bob hello", System.getProperty("t.msg"));
            // A null player works here because the getter ignores its argument; the unknown %nope%
            // stays as written.
            assertEquals("hello %nope%", ts.plugin.format((Player) null, "%base_greet% %nope%", Map.of()));
            String reply = ts.command("coretuff diagnostic").get(0);
            // The reply names the dump file after " to ", so the path is cut from there.
            String dump = Files.readString(Path.of(reply.substring(reply.indexOf(" to ") + 4)));
            assertTrue(dump.contains("--- Base Section ---\nbase is fine"), dump);

            // t-key is written to the core config before the restart. base reads it during its
            // next enable through configSnapshot("Core"), so t.snapshot shows the reloaded value.
            ts.set("core", "t-key", "v1");
            // Clearing t.log lets the shutdown sequence start the string.
            System.clearProperty("t.log");
            ts.restart();
            // base and ext shut down in load order, each disabled and unloaded before the next.
            // Then come the legacy addons, in reverse of their enable order, with no unload entry.
            assertTrue(System.getProperty("t.log").startsWith("base:disable base:unload ext:disable ext:unload "
                    + second + ":disable " + first + ":disable "), System.getProperty("t.log"));
            assertEquals("v1", System.getProperty("t.snapshot"));
        }
    }

    /**
     * First ext alone names a base that does not exist. The second start adds a base that fails
     * its version check, so ext is refused for a different reason.
     */
    @Test
    void anAddonWhoseDependencyIsMissingOrFailsDoesNotLoad() throws Exception {
        newStyle("ext", "dependencies:\n  - base\n", "");
        try (TestServer ts = TestServer.start(dir)) {
            assertTrue(logged.contains("Failed to load addon: Missing dependency 'base' required by addon 'ext'"),
                    String.join("\n", logged));
            assertEquals(List.of(), ts.plugin.getAddonManager().getLoadedAddonNames());

            newStyle("base", "coretuffVersion: <1.0.0\n", "");
            ts.restart();
            assertTrue(logged.contains("Failed to load addon: Addon 'ext' needs [base], which did not load"),
                    String.join("\n", logged));
            // t.log is unset because neither addon's hooks ran.
            assertNull(System.getProperty("t.log"));
            assertEquals(List.of(), ts.plugin.getAddonManager().getLoadedAddonNames());
        }
    }

    /**
     * createDirectories also succeeds when the folder already exists, so every jar call can use
     * it.
     */
    private Path addons() throws Exception {
        return Files.createDirectories(dir.resolve("plugins/CoreTuff/addons"));
    }

    /**
     * Main implements AddonLifecycle, logs each of its four hooks and runs enable after the enable
     * log, with the context as c. Helper is a second top-level class in the jar. The yaml is
     * appended after the default coretuffVersion: ^1.0.0, so a key repeated in it comes later in
     * addon.yml.
     */
    private void newStyle(String id, String yaml, String enable) throws Exception {
        jar(id, "import org.veldenex.coretuff.api.addon.*; public class Main implements AddonLifecycle { " + LOG
                        + " public void onLoad(AddonContext c) { log(\"" + id + ":load\"); }"
                        + " public void onEnable(AddonContext c) { log(\"" + id + ":enable\"); " + enable + " }"
                        + " public void onDisable() { log(\"" + id + ":disable\"); }"
                        + " public void onUnload() { log(\"" + id + ":unload\"); } } class Helper { }",
                "name: " + id + "\nid: " + id + "\nversion: 1.0.0\nauthor: test\ncoretuffVersion: ^1.0.0\n" + yaml);
    }

    /**
     * hook is the shared start of each method: the old context parameter and the start of the log
     * call with the addon's name.
     */
    private void oldStyle(String name) throws Exception {
        String hook = "(org.veldenex.coretuff.Addons.api.CoreTuffAddonContext c) { log(\"" + name + ":";
        // Replacing the start of LOG turns its first method into the class header plus that
        // method. addon.yml names the class with main: instead of giving an id.
        jar(name, LOG.replace("static void log", "public class Main implements org.veldenex.coretuff.Addons.api.CoreTuffAddon { static void log")
                        + " public void onLoad" + hook + "load\"); } public void onEnable" + hook + "enable\"); }"
                        + " public void onDisable" + hook + "disable\"); } }",
                "name: " + name + "\nmain: " + name + ".Main\nversion: 1.0\n");
    }

    /** Compiles package id's Main against the plug-in and the stand-in API and jars it with addon.yml. */
    private void jar(String id, String source, String addonYml) throws Exception {
        // Each addon gets its own source and class folders, and its package is its id, so the many
        // Main classes stay apart.
        Path src = Files.createDirectories(dir.resolve("src/" + id));
        Path out = Files.createDirectories(dir.resolve("classes/" + id));
        Files.writeString(src.resolve("Main.java"), "package " + id + "; " + source);
        // The class path joins the locations the plug-in classes and the Bukkit API were loaded
        // from.
        String cp = Path.of(CoreTuff.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + java.io.File.pathSeparator
                + Path.of(Player.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The compiler returns 0 only on success, so a source error fails the test here rather
        // than producing a broken jar.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "21", "-cp", cp,
                "-d", out.toString(), src.resolve("Main.java").toString()));
        Path jar = addons().resolve(id + ".jar");
        try (JarOutputStream zip = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> classes = Files.list(out.resolve(id))) {
            // Main last: the platform takes the first top-level class that implements AddonLifecycle
            for (Path file : classes.sorted(Comparator.comparing((Path p) -> p.endsWith("Main.class"))).toList()) {
                // Entries go under id/ to match the package declared in the source.
                put(zip, id + "/" + file.getFileName(), Files.readAllBytes(file));
            }
            // addon.yml sits at the jar root, next to the package folder.
            put(zip, "addon.yml", addonYml.getBytes());
        }
    }

    private static void put(JarOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new JarEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static String await(String key) throws InterruptedException {
        // Polls every 100 ms for up to 100 tries, about ten seconds. It returns null if the key
        // never appears, and the caller's equality check then fails.
        for (int i = 0; i < 100 && System.getProperty(key) == null; i++) {
            Thread.sleep(100);
        }
        return System.getProperty(key);
    }
}
