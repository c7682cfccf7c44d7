/*
 * Serves read-only JSON status endpoints for the dashboard's REST API. handleInternal rejects any
 * method other than GET, then dispatches on the exact request path to one handler. Each handler
 * builds a LinkedHashMap from the DashboardModule, its plugin or the Bukkit server and passes it
 * to the inherited sendJson with status 200. Unknown paths get a 404 through sendError.
 */
package org.veldenex.coretuff.dashboard.endpoints;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.bukkit.Bukkit;
import org.veldenex.coretuff.dashboard.DashboardModule;
import org.veldenex.coretuff.dashboard.server.RestApiHandler;

public final class SystemEndpoints extends RestApiHandler {

    private final DashboardModule module;

    public SystemEndpoints(DashboardModule module) {
        this.module = module;
    }

    @Override
    protected void handleInternal(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        // The method check runs before routing, so a POST to an unknown path gets 405 rather than
        // 404.
        if (!"GET".equalsIgnoreCase(method)) {
            sendError(exchange, 405, "Method Not Allowed");
            return;
        }

        // getPath excludes the query string, so /api/v1/health?x=1 still matches, but a trailing
        // slash as in /api/v1/health/ falls through to 404.
        switch (path) {
            case "/api/v1/modules" -> handleModules(exchange);
            case "/api/v1/version" -> handleVersion(exchange);
            case "/api/v1/metrics" -> handleMetrics(exchange);
            case "/api/v1/server" -> handleServer(exchange);
            case "/api/v1/health" -> handleHealth(exchange);
            default -> sendError(exchange, 404, "Not Found");
        }
    }

    private void handleModules(HttpExchange exchange) throws java.io.IOException {
        // A service counts as present when its accessor returns non-null; only the dashboard entry
        // uses the running flag instead.
        Map<String, Object> modules = new java.util.LinkedHashMap<>();
        modules.put("dashboard", module.isRunning());
        modules.put("economy", module.getPlugin().economyService() != null);
        modules.put("moderation", module.getPlugin().moderationService() != null);
        modules.put("warps", module.getPlugin().warpService() != null);
        modules.put("jails", module.getPlugin().jailService() != null);
        modules.put("kits", module.getPlugin().kitService() != null);
        sendJson(exchange, 200, modules);
    }

    private void handleVersion(HttpExchange exchange) throws java.io.IOException {
        var plugin = module.getPlugin();
        Map<String, Object> version = new java.util.LinkedHashMap<>();
        version.put("name", plugin.getName());
        version.put("version", plugin.getDescription().getVersion());
        version.put("channel", plugin.getChannel());
        version.put("apiVersion", plugin.getDescription().getAPIVersion());
        version.put("serverVersion", Bukkit.getVersion());
        version.put("serverName", Bukkit.getName());
        version.put("folia", plugin.isFolia());
        sendJson(exchange, 200, version);
    }

    private void handleMetrics(HttpExchange exchange) throws java.io.IOException {
        // Takes a fresh reading on the request thread rather than returning the latest stored
        // history sample.
        sendJson(exchange, 200, module.getMetricsCollector().getCurrent());
    }

    private void handleServer(HttpExchange exchange) throws java.io.IOException {
        org.bukkit.Server server = Bukkit.getServer();
        Map<String, Object> info = new java.util.LinkedHashMap<>();
        info.put("tps", server.getTPS());
        info.put("maxPlayers", server.getMaxPlayers());
        info.put("onlinePlayers", server.getOnlinePlayers().size());
        info.put("motd", server.getMotd());
        info.put("bukkitVersion", server.getBukkitVersion());
        info.put("minecraftVersion", server.getMinecraftVersion());
        info.put("worlds", server.getWorlds().size());
        info.put("port", server.getPort());
        info.put("hasWhitelist", server.hasWhitelist());
        sendJson(exchange, 200, info);
    }

    private void handleHealth(HttpExchange exchange) throws java.io.IOException {
        Map<String, Object> health = new java.util.LinkedHashMap<>();
        // Status depends only on the dashboard flag, and the response is 200 either way, so
        // callers must read the status field.
        health.put("status", module.isRunning() ? "healthy" : "degraded");
        health.put("dashboard", module.isRunning());
        // The && short-circuit keeps a null manager from being dereferenced; true needs both the
        // manager and a non-null connection.
        health.put("database", module.getPlugin().databaseManager() != null &&
                module.getPlugin().databaseManager().getConnection() != null);
        // JVM uptime in milliseconds, not time since the plugin loaded.
        health.put("uptime", java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime());
        sendJson(exchange, 200, health);
    }
}
