/*
 * Handles the pairing flow through which a dashboard client obtains a JWT. POST code creates a
 * code through PairingService, POST exchange trades that code for a Bearer token, and GET status
 * reports whether a code is still live. AuthMiddleware lets exchange and status through without a
 * token, while code creation is outside its open list and so needs a valid JWT. All three reply
 * with JSON objects built with Gson.
 */
package org.veldenex.coretuff.dashboard.endpoints;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.UUID;

import org.veldenex.coretuff.dashboard.DashboardModule;
import org.veldenex.coretuff.dashboard.auth.PairingService;
import org.veldenex.coretuff.dashboard.server.RestApiHandler;

public final class PairEndpoints extends RestApiHandler {
    private final DashboardModule module;

    public PairEndpoints(DashboardModule module) {
        this.module = module;
    }

    @Override
    protected void handleInternal(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        if (path.equals("/api/v1/pair/code") && "POST".equalsIgnoreCase(method)) {
            handleGenerateCode(exchange);
        } else if (path.equals("/api/v1/pair/exchange") && "POST".equalsIgnoreCase(method)) {
            handleExchange(exchange);
        } else if (path.startsWith("/api/v1/pair/status/") && "GET".equalsIgnoreCase(method)) {
            handleStatus(exchange);
        } else {
            sendError(exchange, 404, "Not Found");
        }
    }

    private void handleGenerateCode(HttpExchange exchange) throws IOException {
        JsonObject body = parseBody(exchange);
        if (body == null) {
            sendError(exchange, 400, "Request body must be a JSON object");
            return;
        }
        // Each body field overrides its default: the connection's address for ip, the server's
        // name, and a UUID derived from that name.
        String ip = body.has("ip") ? body.get("ip").getAsString() : exchange.getRemoteAddress().getHostString();
        String serverName = body.has("server_name") ? body.get("server_name").getAsString()
            : module.getPlugin().getServer().getName();
        String serverUuid = body.has("server_uuid") ? body.get("server_uuid").getAsString()
            : UUID.nameUUIDFromBytes(serverName.getBytes()).toString();

        String code = module.getPairingService().generateCode(ip, serverName, serverUuid);
        // null from generateCode means the session cap is full, reported as 429 Too Many Requests.
        if (code == null) {
            sendError(exchange, 429, "Maximum pair sessions reached. Try again later.");
            return;
        }

        JsonObject resp = new JsonObject();
        resp.addProperty("code", code);
        resp.addProperty("server_name", serverName);
        resp.addProperty("server_uuid", serverUuid);
        resp.addProperty("expires_in_minutes", module.getConfig().getPairCodeExpiryMinutes());
        // 201 because a new pair session was created; expires_in_minutes is read from config at
        // reply time.
        sendJson(exchange, 201, resp);
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        JsonObject body = parseBody(exchange);
        if (body == null || !body.has("code")) {
            sendError(exchange, 400, "Missing 'code' field");
            return;
        }

        String code = body.get("code").getAsString();
        String ip = exchange.getRemoteAddress().getHostString();
        // A successful exchange removes the code, so repeating the same request afterwards returns
        // 401.
        PairingService.ExchangeResult result = module.getPairingService().exchangeCode(code, ip);
        if (result == null) {
            // Unknown, expired and already used codes all give the same 401.
            sendError(exchange, 401, "Invalid or expired pair code");
            return;
        }

        JsonObject resp = new JsonObject();
        resp.addProperty("token", result.token());
        resp.addProperty("token_type", "Bearer");
        resp.addProperty("server_name", result.serverName());
        resp.addProperty("server_uuid", result.serverUuid());
        // Echoes the lifetime the token was signed with.
        resp.addProperty("expires_in_hours", result.expiresInHours());
        sendJson(exchange, 200, resp);
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Everything after the prefix is the code, e.g. /api/v1/pair/status/ABCD-EFGH-JKLM-NPQR
        // gives ABCD-EFGH-JKLM-NPQR; the bare prefix leaves it blank.
        String code = path.substring("/api/v1/pair/status/".length());
        if (code.isBlank()) {
            sendError(exchange, 400, "Missing code parameter");
            return;
        }

        // isValidCode also evicts the code if it has expired, so a status check can lower the
        // active session count.
        boolean valid = module.getPairingService().isValidCode(code);
        JsonObject resp = new JsonObject();
        resp.addProperty("code", code);
        resp.addProperty("valid", valid);
        sendJson(exchange, 200, resp);
    }
}
