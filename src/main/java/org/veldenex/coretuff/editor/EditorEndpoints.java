/*
 * Turns editor requests into settings changes. handleApply walks a JSON patch list and checks each
 * entry. It writes accepted replace operations into the SettingsRegistry and, when one exists, the
 * ConfigurationService, and records one result map per entry. Only a full success triggers a
 * plugin state reload. Responses are built as ordered maps and turned into JSON by one shared Gson
 * instance. handleCancel only returns a fixed acknowledgement.
 */
package org.veldenex.coretuff.editor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;
import org.veldenex.coretuff.database.config.ConfigurationService;

public final class EditorEndpoints {
    private final EditorModule module;
    private static final Gson GSON = new Gson();

    public EditorEndpoints(EditorModule module) {
        this.module = module;
    }

    /**
     * An absent or empty patch gives a single top-level error. Otherwise every entry gets its own
     * result keyed by its index, so one bad entry does not stop the ones after it.
     */
    public JsonObject handleApply(JsonObject body) {
        JsonArray patch = body.has("patch") ? body.getAsJsonArray("patch") : null;
        if (patch == null || patch.isEmpty()) {
            return errorResponse(400, "Missing 'patch' field");
        }

        SettingsRegistry registry = module.getSettingsRegistry();
        String actor = "web-editor";
        List<Map<String, Object>> results = new ArrayList<>();

        for (int i = 0; i < patch.size(); i++) {
            JsonObject op = patch.get(i).getAsJsonObject();
            if (!op.has("op") || !op.has("path")) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("index", i);
                err.put("success", false);
                err.put("error", "Missing 'op' or 'path'");
                results.add(err);
                continue;
            }

            String opType = op.get("op").getAsString();
            String pathStr = op.get("path").getAsString();

            if (!"replace".equals(opType)) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("index", i);
                err.put("success", false);
                err.put("error", "Unsupported operation: " + opType);
                results.add(err);
                continue;
            }

            // Paths have the form "/module/key": "/chat/max-length" gives module "chat" and key
            // "max-length". The split limit of 2 keeps later slashes in the key, so "/a/b/c" gives
            // key "b/c". "/chat" yields one part and an error.
            if (pathStr.startsWith("/")) pathStr = pathStr.substring(1);
            String[] parts = pathStr.split("/", 2);
            if (parts.length < 2) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("index", i);
                err.put("success", false);
                err.put("error", "Invalid path: " + op.get("path").getAsString());
                results.add(err);
                continue;
            }

            String moduleName = parts[0];
            String key = parts[1];
            // A missing or JSON null "value" becomes null here.
            Object value = jsonElementToValue(op.get("value"));

            SettingsRegistry.SettingEntry existing = registry.getSetting(moduleName, key);
            if (existing == null) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("index", i);
                err.put("success", false);
                err.put("error", "Setting '" + moduleName + "/" + key + "' not found");
                results.add(err);
                continue;
            }

            // The old value is read before the write so the log line can show what changed.
            Object oldValue = existing.value();
            boolean success = registry.setSetting(moduleName, key, value, actor);

            if (success) {
                // The value is stored in the configuration service only after the registry
                // accepted it, and always as a string.
                ConfigurationService configService = module.getPlugin().getConfigurationService();
                if (configService != null) {
                    configService.set(moduleName, key, valueToString(value));
                }
                // Writes that leave the value equal to the old one are not logged.
                if (!Objects.equals(oldValue, value)) {
                    module.getPlugin().getLogger().info(
                            "Web Editor changed " + moduleName + "/" + key
                                    + ": " + oldValue + " -> " + value);
                }
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("index", i);
            result.put("module", moduleName);
            result.put("key", key);
            result.put("success", success);
            results.add(result);
        }

        // Every failed entry carries success false, so any one of them makes the status "partial".
        // The reload runs only when all entries succeeded. An exception from it also downgrades
        // the status to "partial", but the per-entry results are still returned.
        boolean allSuccess = results.stream().allMatch(r -> (Boolean) r.get("success"));
        if (allSuccess) {
            try {
                module.getPlugin().reloadPluginState();
            } catch (Exception e) {
                allSuccess = false;
            }
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("results", results);
        response.put("status", allSuccess ? "applied" : "partial");
        return GSON.toJsonTree(response).getAsJsonObject();
    }

    public JsonObject handleCancel() {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "cancelled");
        response.put("message", "Session cancelled.");
        return GSON.toJsonTree(response).getAsJsonObject();
    }

    /**
     * The numeric status goes into the JSON body next to the message.
     */
    private JsonObject errorResponse(int status, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("error", message);
        err.put("status", status);
        return GSON.toJsonTree(err).getAsJsonObject();
    }

    /**
     * Null becomes the empty string. Lists and maps become JSON text, so a list of 1 and 2 gives
     * "[1,2]". Anything else uses toString.
     */
    private String valueToString(Object value) {
        if (value == null) return "";
        if (value instanceof List || value instanceof Map) {
            return GSON.toJson(value);
        }
        return value.toString();
    }

    /**
     * Whole numbers come back as Long and others as Double: 3.0 gives 3L, while 2.5 stays 2.5.
     * Arrays are converted element by element through this same method. Objects go straight to
     * Gson as a Map, so numbers nested in them are not narrowed to Long.
     */
    private Object jsonElementToValue(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isNumber()) {
                double d = prim.getAsDouble();
                return d == (long) d ? (Object) (long) d : d;
            }
            if (prim.isBoolean()) return prim.getAsBoolean();
            return prim.getAsString();
        }
        if (el.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : el.getAsJsonArray()) {
                list.add(jsonElementToValue(e));
            }
            return list;
        }
        if (el.isJsonObject()) {
            return GSON.fromJson(el, Map.class);
        }
        return el.toString();
    }
}
