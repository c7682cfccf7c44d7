/*
 * Holds dashboard-editable settings per module in memory. register seeds a module's entries with
 * their default values marked as set by system. setSetting replaces an existing entry and then
 * notifies every registered listener. The getters return copies or read-only views of the nested
 * maps; entries are immutable records, so each change swaps in a new SettingEntry.
 */
package org.veldenex.coretuff.dashboard.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SettingsRegistry {

    /**
     * Module name to setting key to current entry; both levels are concurrent maps, so callers
     * need no external locking.
     */
    private final Map<String, Map<String, SettingEntry>> moduleSettings = new ConcurrentHashMap<>();
    private final Map<String, SettingsCategory> moduleCategories = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so notification iterates a snapshot and a listener may add or remove
     * listeners during a callback.
     */
    private final List<SettingChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Field-less type tags; since records compare by components, any two instances of the same
     * type are equal.
     */
    public sealed interface SettingType {
        record StringType() implements SettingType {}
        record IntegerType() implements SettingType {}
        record DoubleType() implements SettingType {}
        record LongType() implements SettingType {}
        record BooleanType() implements SettingType {}
        record EnumType() implements SettingType {}
        record ListType() implements SettingType {}
        record MapType() implements SettingType {}
        record ColorType() implements SettingType {}
        record DurationType() implements SettingType {}
        record JsonType() implements SettingType {}
        record PasswordType() implements SettingType {}
    }

    public record SettingDefinition(
            String key,
            SettingType type,
            Object defaultValue,
            Double min,
            Double max,
            String description,
            List<String> options,
            String category) {}

    public record SettingsCategory(
            String name,
            String displayName,
            int order) {}

    public record SettingEntry(
            SettingDefinition definition,
            Object value,
            String setBy) {}

    public void register(String moduleName, SettingsCategory category,
                         List<SettingDefinition> settings) {
        if (category != null) {
            moduleCategories.put(moduleName, category);
        }
        Map<String, SettingEntry> moduleMap =
                moduleSettings.computeIfAbsent(moduleName, k -> new ConcurrentHashMap<>());
        for (SettingDefinition def : settings) {
            // putIfAbsent keeps a key's current value, setter and definition when a module
            // registers again, so a changed default for an existing key is not picked up.
            moduleMap.putIfAbsent(def.key(), new SettingEntry(def, def.defaultValue(), "system"));
        }
    }

    /**
     * Listeners stay registered; a later setSetting for this module returns false.
     */
    public void unregister(String moduleName) {
        moduleSettings.remove(moduleName);
        moduleCategories.remove(moduleName);
    }

    public Map<String, List<SettingDefinition>> getSchema() {
        Map<String, List<SettingDefinition>> schema = new ConcurrentHashMap<>();
        for (Map.Entry<String, Map<String, SettingEntry>> entry : moduleSettings.entrySet()) {
            String module = entry.getKey();
            List<SettingDefinition> defs = new ArrayList<>();
            for (SettingEntry setting : entry.getValue().values()) {
                defs.add(setting.definition());
            }
            schema.put(module, defs);
        }
        return schema;
    }

    /**
     * ConcurrentHashMap refuses null values, so every stored setting value must be non-null here.
     */
    public Map<String, Map<String, Object>> getSettings() {
        Map<String, Map<String, Object>> all = new ConcurrentHashMap<>();
        for (Map.Entry<String, Map<String, SettingEntry>> moduleEntry : moduleSettings.entrySet()) {
            Map<String, Object> moduleValues = new ConcurrentHashMap<>();
            for (SettingEntry setting : moduleEntry.getValue().values()) {
                moduleValues.put(setting.definition().key(), setting.value());
            }
            all.put(moduleEntry.getKey(), moduleValues);
        }
        return all;
    }

    public SettingEntry getSetting(String moduleName, String key) {
        Map<String, SettingEntry> module = moduleSettings.get(moduleName);
        if (module == null) return null;
        return module.get(key);
    }

    /**
     * Only keys created by register can be set; an unknown module or key returns false without
     * notifying anyone. The value is stored as given, without consulting the definition's type,
     * range or options.
     */
    public boolean setSetting(String moduleName, String key, Object value, String actor) {
        Map<String, SettingEntry> module = moduleSettings.get(moduleName);
        if (module == null) return false;

        SettingEntry entry = module.get(key);
        if (entry == null) return false;

        Object oldValue = entry.value();
        SettingEntry newEntry = new SettingEntry(entry.definition(), value, actor);
        // Stored before listeners run, so a listener calling getSetting sees the new value.
        module.put(key, newEntry);

        for (SettingChangeListener listener : listeners) {
            try {
                listener.onSettingChanged(moduleName, key, oldValue, value, actor);
            } catch (Exception ignored) {}
        }
        return true;
    }

    public List<SettingsCategory> getAllCategories() {
        List<SettingsCategory> cats = new ArrayList<>(moduleCategories.values());
        // Ascending by order, e.g. orders 10 and 5 list the 5 first.
        cats.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return Collections.unmodifiableList(cats);
    }

    public Set<String> getAllModules() {
        // A read-only view of the live key set, so later register and unregister calls show
        // through it.
        return Collections.unmodifiableSet(moduleSettings.keySet());
    }

    public void addListener(SettingChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SettingChangeListener listener) {
        listeners.remove(listener);
    }
}
