/*
 * Runs the dashboard's lifecycle. start() loads config, builds the auth, pairing, metrics,
 * console, WebSocket and HTTP pieces in dependency order, registers REST routes, then starts the
 * server, metrics collection and WebSocket heartbeat. stop() shuts these down and releases pairing
 * and console resources. start and stop are synchronized and guarded by the running flag. Endpoint
 * classes receive the module itself and reach each subsystem through its getters.
 */
package org.veldenex.coretuff.dashboard;

import java.util.logging.Level;

import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.dashboard.audit.AuditService;
import org.veldenex.coretuff.dashboard.auth.AuthMiddleware;
import org.veldenex.coretuff.dashboard.auth.JwtProvider;
import org.veldenex.coretuff.dashboard.auth.PairingService;
import org.veldenex.coretuff.dashboard.console.ConsoleLogCollector;
import org.veldenex.coretuff.dashboard.endpoints.ConfigEndpoints;
import org.veldenex.coretuff.dashboard.endpoints.ConsoleEndpoints;
import org.veldenex.coretuff.dashboard.endpoints.PairEndpoints;
import org.veldenex.coretuff.dashboard.endpoints.SystemEndpoints;
import org.veldenex.coretuff.dashboard.metrics.MetricsCollector;
import org.veldenex.coretuff.dashboard.server.HttpServerManager;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;
import org.veldenex.coretuff.dashboard.settings.SettingsUtil;
import org.veldenex.coretuff.dashboard.websocket.WebSocketManager;
import org.veldenex.coretuff.database.config.ConfigurationService;

/**
 * Dashboard module — the central orchestrator.
 *
 * <p>Manages lifecycle, wires subsystems, and exposes the HTTP/WS server
 * for editor connectivity.</p>
 */
public final class DashboardModule {

    /**
     * Set by the constructor, so each new module replaces the previous one; null until one is
     * constructed.
     */
    private static DashboardModule instance;

    private final CoreTuff plugin;
    private DashboardConfig config;
    private HttpServerManager httpServer;
    private JwtProvider jwtProvider;
    private PairingService pairingService;
    private AuthMiddleware authMiddleware;
    private SettingsRegistry settingsRegistry;
    private SettingsUtil settingsUtil;
    private AuditService auditService;
    private MetricsCollector metricsCollector;
    private ConsoleLogCollector consoleLogCollector;
    private WebSocketManager webSocketManager;
    /**
     * Becomes true only after every start step succeeds; stop does nothing while it is false.
     */
    private boolean running;

    public DashboardModule(CoreTuff plugin) {
        this.plugin = plugin;
        instance = this;
    }

    public static DashboardModule getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (running) {
            plugin.getLogger().warning("Dashboard module is already running.");
            return;
        }

        // Any failure is logged and swallowed with running left false, so a later start call
        // builds everything again.
        try {
            // Load config
            config = new DashboardConfig();
            ConfigurationService cs = plugin.getConfigurationService();
            if (cs != null) {
                config.setConfigurationService(cs);
            }

            // A disabled dashboard returns before any subsystem exists, so every getter except
            // getConfig and getPort returns null.
            if (!config.isEnabled()) {
                plugin.getLogger().info("Dashboard module is disabled in config.");
                return;
            }

            // Initialize subsystems
            auditService = new AuditService();
            settingsRegistry = plugin.getSettingsRegistry();
            settingsUtil = new SettingsUtil(plugin, plugin.getConfigurationService());
            // May generate and persist the secret on first start. The provider is built first
            // because pairing, auth and WebSocket take it, and the HTTP server comes last because
            // it needs auth and WebSocket.
            jwtProvider = new JwtProvider(config.getJwtSecret());
            pairingService = new PairingService(jwtProvider, config);
            metricsCollector = new MetricsCollector(plugin);
            consoleLogCollector = new ConsoleLogCollector(plugin, 5000);
            authMiddleware = new AuthMiddleware(jwtProvider, config);
            webSocketManager = new WebSocketManager(jwtProvider, config, settingsRegistry);
            httpServer = new HttpServerManager(config, authMiddleware, webSocketManager);

            // Register REST endpoints
            registerEndpoints();

            // Start services
            httpServer.start();
            // The HTTP server is already listening here, so a failure in a later step leaves it
            // running while running stays false.
            metricsCollector.start();
            webSocketManager.startHeartbeat();

            running = true;
            plugin.getLogger().info("Dashboard module started on port " + config.getPort());

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to start dashboard module", e);
        }
    }

    /**
     * Components stop in a fixed order: metrics, WebSocket, HTTP server, then pairing cleanup and
     * console uninstall.
     */
    public synchronized void stop() {
        if (!running) return;

        try {
            if (metricsCollector != null) metricsCollector.stop();
            if (webSocketManager != null) webSocketManager.stop();
            if (httpServer != null) httpServer.stop();
            if (pairingService != null) pairingService.cleanup();
            if (consoleLogCollector != null) consoleLogCollector.uninstall();

            // An exception in an earlier step skips this line, so running stays true and stop can
            // be called again.
            running = false;
            plugin.getLogger().info("Dashboard module stopped.");

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Error stopping dashboard module", e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        // Returns -1 before start; after a start that found the dashboard disabled, config exists
        // and the configured port is returned.
        return config != null ? config.getPort() : -1;
    }

    // ── Accessors for endpoints ──────────────────────────────────────

    public DashboardConfig getConfig() {
        // Each accessor returns null until start has built that subsystem.
        return config;
    }

    public JwtProvider getJwtProvider() {
        return jwtProvider;
    }

    public PairingService getPairingService() {
        return pairingService;
    }

    public AuthMiddleware getAuthMiddleware() {
        return authMiddleware;
    }

    public SettingsRegistry getSettingsRegistry() {
        return settingsRegistry;
    }

    public SettingsUtil getSettingsUtil() {
        return settingsUtil;
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public MetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    public ConsoleLogCollector getConsoleLogCollector() {
        return consoleLogCollector;
    }

    public WebSocketManager getWebSocketManager() {
        return webSocketManager;
    }

    public HttpServerManager getHttpServer() {
        return httpServer;
    }

    public CoreTuff getPlugin() {
        return plugin;
    }

    // ── Endpoint registration ────────────────────────────────────────

    private void registerEndpoints() {
        // Each handler receives this module and serves several paths; all routes are registered
        // before the server is started.
        PairEndpoints pairEndpoints = new PairEndpoints(this);
        ConfigEndpoints configEndpoints = new ConfigEndpoints(this);
        SystemEndpoints systemEndpoints = new SystemEndpoints(this);
        ConsoleEndpoints consoleEndpoints = new ConsoleEndpoints(this);
        httpServer.registerEndpoint("/api/v1/pair/code", pairEndpoints);
        httpServer.registerEndpoint("/api/v1/pair/exchange", pairEndpoints);
        httpServer.registerEndpoint("/api/v1/pair/status/", pairEndpoints);
        httpServer.registerEndpoint("/api/v1/schema", configEndpoints);
        httpServer.registerEndpoint("/api/v1/settings", configEndpoints);
        httpServer.registerEndpoint("/api/v1/reload", configEndpoints);
        httpServer.registerEndpoint("/api/v1/modules", systemEndpoints);
        httpServer.registerEndpoint("/api/v1/version", systemEndpoints);
        httpServer.registerEndpoint("/api/v1/metrics", systemEndpoints);
        httpServer.registerEndpoint("/api/v1/server", systemEndpoints);
        httpServer.registerEndpoint("/api/v1/health", systemEndpoints);
        httpServer.registerEndpoint("/api/v1/console/logs", consoleEndpoints);
        httpServer.registerEndpoint("/api/v1/console/execute", consoleEndpoints);
    }
}
