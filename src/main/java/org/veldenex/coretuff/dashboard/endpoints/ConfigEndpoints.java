/*
 * Serves the dashboard's settings API by routing on path and method to four handlers that answer
 * in JSON through RestApiHandler helpers. The schema and GET settings handlers read straight from
 * the module's SettingsRegistry. PATCH walks a body shaped as module name to key to value,
 * converts each JSON value to a Java object and checks it against the setting's definition; an
 * accepted value updates the registry, is written in string form through the plugin's
 * configuration service and is appended to the audit log. Reload asks the plugin and then the
 * dashboard config to re-read their state.
 */
package org.veldenex.coretuff.dashboard.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.veldenex.coretuff.dashboard.DashboardModule;
import org.veldenex.coretuff.dashboard.audit.AuditService;
import org.veldenex.coretuff.dashboard.server.RestApiHandler;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;
import org.veldenex.coretuff.dashboard.settings.SettingsUtil;

public final class ConfigEndpoints extends RestApiHandler {
    private final DashboardModule module;

    public ConfigEndpoints(DashboardModule module) {
        this.module = module;
    }

    @Override
    protected void handleInternal(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        // Any other combination, including a known path with the wrong method, ends in 404.
        if (path.equals("/api/v1/schema") && "GET".equalsIgnoreCase(method)) {
            handleSchema(exchange);
        } else if (path.equals("/api/v1/settings") && "GET".equalsIgnoreCase(method)) {
            handleGetSettings(exchange);
        } else if (path.equals("/api/v1/settings") && "PATCH".equalsIgnoreCase(method)) {
            handlePatchSettings(exchange);
        } else if (path.equals("/api/v1/reload") && "POST".equalsIgnoreCase(method)) {
            handleReload(exchange);
        } else {
            sendError(exchange, 404, "Not Found");
        }
    }

    private void handleSchema(HttpExchange exchange) throws IOException {
        // Each module's definitions become plain maps so the JSON keeps a fixed field order.
        Map<String, List<SettingsRegistry.SettingDefinition>> schema =
            module.getSettingsRegistry().getSchema();
        Map<String, Object> response = new LinkedHashMap<>();
        for (var entry : schema.entrySet()) {
            List<Map<String, Object>> defs = entry.getValue().stream()
                .map(this::definitionToMap)
                .collect(Collectors.toList());
            response.put(entry.getKey(), defs);
        }
        sendJson(exchange, 200, response);
    }

    private void handleGetSettings(HttpExchange exchange) throws IOException {
        sendJson(exchange, 200, module.getSettingsRegistry().getSettings());
    }

    private void handlePatchSettings(HttpExchange exchange) throws IOException {
        JsonObject body = parseBody(exchange);
        // An empty object is refused as well as a missing or unparsable body.
        if (body == null || body.size() == 0) {
            sendError(exchange, 400, "Request body must contain settings to update");
            return;
        }

        SettingsRegistry registry = module.getSettingsRegistry();
        AuditService audit = module.getAuditService();
        // Every change made here is recorded in the audit log under this actor name.
        String actor = "unknown";
        List<Map<String, Object>> results = new ArrayList<>();

        for (String moduleName : body.keySet()) {
            // Module entries whose value is not a JSON object are skipped and produce no result
            // row.
            JsonObject moduleObj = body.get(moduleName) instanceof JsonObject obj ? obj : null;
            if (moduleObj == null) continue;
            for (String key : moduleObj.keySet()) {
                JsonElement rawValue = moduleObj.get(key);
                Object value;
                if (rawValue.isJsonPrimitive()) {
                    JsonPrimitive prim = rawValue.getAsJsonPrimitive();
                    if (prim.isNumber()) {
                        double d = prim.getAsDouble();
                        // Whole numbers become Long and others stay Double: 5.0 becomes 5L, 2.5
                        // stays 2.5.
                        value = (d == (long) d) ? (Object) (long) d : d;
                    } else if (prim.isBoolean()) {
                        value = prim.getAsBoolean();
                    } else {
                        value = prim.getAsString();
                    }
                } else if (rawValue.isJsonArray()) {
                    // Arrays become a list of Gson elements, not converted Java values.
                    value = rawValue.getAsJsonArray().asList();
                } else {
                    // JSON objects and JSON null are passed on as their JSON text.
                    value = rawValue.toString();
                }
                SettingsRegistry.SettingEntry existing =
                    registry.getSetting(moduleName, key);

                // An unknown key yields a failure row and processing moves on to the next key.
                if (existing == null) {
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("module", moduleName);
                    err.put("key", key);
                    err.put("success", false);
                    err.put("error", "Setting not found");
                    results.add(err);
                    continue;
                }

                SettingsUtil util = module.getSettingsUtil();
                // A rejected value leaves the registry untouched and is reported in its own row.
                if (!util.validateValue(value, existing.definition())) {
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("module", moduleName);
                    err.put("key", key);
                    err.put("success", false);
                    err.put("error", "Value validation failed");
                    results.add(err);
                    continue;
                }

                // Read before setSetting so the audit entry records the value being replaced.
                Object oldValue = existing.value();
                boolean success = registry.setSetting(moduleName, key, value, actor);
                if (success) {
                    // Only a successful registry update is persisted and audited; arrays are
                    // stored as their JSON text, e.g. [1,2] becomes "[1,2]", other values through
                    // toString.
                    module.getPlugin().getConfigurationService().set(moduleName, key,
                        rawValue.isJsonArray() ? rawValue.toString() : value.toString());
                    audit.log(actor, moduleName, key, oldValue, value,
                        exchange.getRemoteAddress().getHostString(), "Settings update via API");
                }

                // One row per processed key, so a mixed request reports each key's own outcome
                // while earlier successful keys stay applied.
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("module", moduleName);
                result.put("key", key);
                result.put("success", success);
                results.add(result);
            }
        }

        // Status is 200 even when some or all rows failed; clients must read each success flag.
        sendJson(exchange, 200, Map.of("results", results));
    }

    private void handleReload(HttpExchange exchange) throws IOException {
        try {
            // Plugin state is reloaded before the dashboard's own config.
            module.getPlugin().reloadPluginState();
            module.getConfig().reload();
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "ok");
            response.put("message", "All configurations reloaded successfully");
            sendJson(exchange, 200, response);
        } catch (Exception e) {
            // Any exception from either reload becomes a 500 carrying its message.
            sendError(exchange, 500, "Reload failed: " + e.getMessage());
        }
    }

    private Map<String, Object> definitionToMap(SettingsRegistry.SettingDefinition def) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", def.key());
        // The type name comes from the type object's class, e.g. a class named BooleanType gives
        // "boolean".
        map.put("type", def.type().getClass().getSimpleName().replace("Type", "").toLowerCase());
        map.put("default", def.defaultValue());
        map.put("description", def.description());
        map.put("category", def.category());
        // min, max and options appear only when set, so clients must treat them as optional.
        if (def.min() != null) map.put("min", def.min());
        if (def.max() != null) map.put("max", def.max());
        if (def.options() != null && !def.options().isEmpty()) map.put("options", def.options());
        return map;
    }
}
