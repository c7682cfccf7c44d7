/*
 * Exposes the server console over the dashboard API: GET logs reads from the module's
 * ConsoleLogCollector, and POST execute runs a command as the console sender. Dispatch is handed
 * to the server's main thread through the Bukkit scheduler, and the HTTP thread waits for its
 * boolean result before replying. Unmatched paths or methods get a 404.
 */
package org.veldenex.coretuff.dashboard.endpoints;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.veldenex.coretuff.dashboard.DashboardModule;
import org.veldenex.coretuff.dashboard.console.ConsoleLogCollector;
import org.veldenex.coretuff.dashboard.server.RestApiHandler;

public final class ConsoleEndpoints extends RestApiHandler {
    private final DashboardModule module;

    public ConsoleEndpoints(DashboardModule module) {
        this.module = module;
    }

    @Override
    protected void handleInternal(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        if (path.equals("/api/v1/console/logs") && "GET".equalsIgnoreCase(method)) {
            handleGetLogs(exchange);
        } else if (path.equals("/api/v1/console/execute") && "POST".equalsIgnoreCase(method)) {
            handleExecute(exchange);
        } else {
            sendError(exchange, 404, "Not Found");
        }
    }

    private void handleGetLogs(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQueryParams(exchange);
        int count = 100;
        if (params.containsKey("count")) {
            // Clamped to 1..5000: "0" gives 1, "9000" gives 5000, and a non-numeric value keeps
            // the default 100.
            try { count = Math.max(1, Math.min(5000, Integer.parseInt(params.get("count")))); }
            catch (NumberFormatException ignored) {}
        }
        String search = params.get("search");

        ConsoleLogCollector collector =
            module.getConsoleLogCollector();

        // A search parameter takes precedence and ignores count; a blank one returns the whole
        // buffer, otherwise every matching line is returned.
        List<String> entries = search != null ? collector.search(search) : collector.getRecent(count);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("count", entries.size());
        response.put("entries", entries);
        sendJson(exchange, 200, response);
    }

    private void handleExecute(HttpExchange exchange) throws IOException {
        JsonObject body = parseBody(exchange);
        if (body == null || !body.has("command")) {
            sendError(exchange, 400, "Missing 'command' field");
            return;
        }

        String command = body.get("command").getAsString();
        if (command.isBlank()) {
            sendError(exchange, 400, "Command cannot be empty");
            return;
        }

        try {
            // callSyncMethod queues the dispatch on the main server thread and get() blocks this
            // request thread until it has run, so the reply carries the command's own result.
            boolean success = Bukkit.getScheduler().callSyncMethod(
                module.getPlugin(),
                () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)
            ).get();

            Map<String, Object> response = new LinkedHashMap<>();
            // success is dispatchCommand's return value, which Bukkit reports as false when no
            // matching command is found.
            response.put("success", success);
            response.put("command", command);
            response.put("executed_by", "dashboard-api");
            sendJson(exchange, 200, response);
        } catch (Exception e) {
            // Exceptions from scheduling, waiting or the command run end here as a 500 with the
            // exception's message.
            sendError(exchange, 500, "Failed to execute command: " + e.getMessage());
        }
    }
}
