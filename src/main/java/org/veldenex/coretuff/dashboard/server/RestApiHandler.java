/*
 * Template for dashboard endpoints: handle wraps the subclass's handleInternal and always closes
 * the exchange, while subclasses use parseBody and parseQueryParams to read requests and sendJson
 * or sendError to write Gson-serialised answers.
 */
package org.veldenex.coretuff.dashboard.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the REST endpoints: JSON in and out. An exception from handleInternal answers 500 with
 * a JSON error.
 */
public abstract class RestApiHandler implements HttpHandler {
    /**
     * Gson instances are thread-safe, so one is shared by every handler.
     */
    private static final Gson GSON = new Gson();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            handleInternal(exchange);
        } catch (Exception e) {
            // The exception message is passed to the client in the error text.
            sendError(exchange, 500, "Internal server error: " + e.getMessage());
        } finally {
            // Closed in finally so the exchange is released however handleInternal ends.
            exchange.close();
        }
    }

    protected abstract void handleInternal(HttpExchange exchange) throws IOException;

    protected void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the byte count of the UTF-8 body, not the string length, since multi-byte
        // characters take more than one byte.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(exchange, status, error);
    }

    /**
     * An empty body gives an empty object; one that is not a JSON object gives null.
     */
    protected JsonObject parseBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // A body of only whitespace also counts as blank and becomes {}. A JSON array, a
            // literal such as 5, or malformed text all return null.
            JsonElement parsed = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    protected Map<String, String> parseQueryParams(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        // The raw query is split before decoding, so encoded & and = (%26, %3D) stay inside
        // values. a=1&b&&c=x%20y gives a=1, b="" and c="x y"; a repeated key keeps its last value,
        // and + decodes to a space.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
