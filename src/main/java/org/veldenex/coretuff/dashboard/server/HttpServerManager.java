/*
 * Runs the dashboard HTTP server on the configured bind address and port. Endpoints are collected
 * with registerEndpoint before start, and start mounts each behind handleRest; that wrapper
 * answers browser preflight requests and turns authentication failures into a JSON 401 before the
 * endpoint's own handler runs.
 */
package org.veldenex.coretuff.dashboard.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.veldenex.coretuff.dashboard.DashboardConfig;
import org.veldenex.coretuff.dashboard.auth.AuthMiddleware;
import org.veldenex.coretuff.dashboard.websocket.WebSocketManager;

import robaho.net.httpserver.DefaultHttpServerProvider;

/**
 * Serves the REST endpoints and the WebSocket at /ws on one port. Every REST request gets the CORS
 * headers and passes AuthMiddleware; /ws goes straight to the WebSocketManager, which checks the
 * token itself.
 */
public final class HttpServerManager {
    private final DashboardConfig config;
    private final AuthMiddleware authMiddleware;
    private final WebSocketManager webSocketManager;
    /**
     * Insertion-ordered; registering a path again replaces its handler. Only paths registered
     * before start are mounted.
     */
    private final Map<String, HttpHandler> endpoints = new LinkedHashMap<>();
    private HttpServer server;

    public HttpServerManager(DashboardConfig config, AuthMiddleware authMiddleware, WebSocketManager webSocketManager) {
        this.config = config;
        this.authMiddleware = authMiddleware;
        this.webSocketManager = webSocketManager;
    }

    public void registerEndpoint(String path, HttpHandler handler) {
        endpoints.put(path, handler);
    }

    /**
     * The library's provider is created directly: the JDK's ServiceLoader looks on the system class
     * loader, which does not see the plug-in's jar.
     */
    public void start() throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        server = new DefaultHttpServerProvider().createHttpServer(
            new InetSocketAddress(config.getBindAddress(), config.getPort()), 0);
        for (Map.Entry<String, HttpHandler> endpoint : endpoints.entrySet()) {
            HttpHandler handler = endpoint.getValue();
            server.createContext(endpoint.getKey(), exchange -> handleRest(exchange, handler));
        }
        server.createContext("/ws", webSocketManager);
        server.start();
    }

    public void stop() {
        // stop(0) closes at once without waiting for exchanges in progress; before start it does
        // nothing.
        if (server != null) server.stop(0);
    }

    private void handleRest(HttpExchange exchange, HttpHandler handler) throws IOException {
        // CORS headers are set first so the preflight and 401 answers carry them too, letting the
        // browser read the error.
        addCorsHeaders(exchange);
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            // Preflight requests get 204 with no body (-1) and never reach authentication, since
            // browsers send them without the Authorization header.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        AuthMiddleware.AuthResult auth = authMiddleware.authenticate(exchange);
        if (!auth.allowed()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", auth.errorMessage());
            byte[] bytes = error.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The 401 body has the same {"error": ...} shape as the errors RestApiHandler sends.
            exchange.sendResponseHeaders(401, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        // From here the endpoint handler owns the exchange and closes it, as RestApiHandler does.
        handler.handle(exchange);
    }

    private void addCorsHeaders(HttpExchange exchange) {
        List<String> allowed = config.getAllowedOrigins();
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        Headers headers = exchange.getResponseHeaders();
        // A "*" entry answers every origin with *. Otherwise the request's Origin is echoed only
        // when listed, with Vary: Origin so caches keep answers per origin. An unlisted origin
        // gets no allow-origin header and the browser hides the response, though the request
        // itself still runs.
        if (allowed.contains("*")) {
            headers.set("Access-Control-Allow-Origin", "*");
        } else if (origin != null && allowed.contains(origin)) {
            headers.set("Access-Control-Allow-Origin", origin);
            headers.set("Vary", "Origin");
        }
        headers.set("Access-Control-Allow-Methods", "GET, POST, PATCH, OPTIONS");
        headers.set("Access-Control-Allow-Headers", "Authorization, Content-Type");
    }
}
