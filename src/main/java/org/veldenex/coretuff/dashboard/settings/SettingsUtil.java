package org.veldenex.coretuff.dashboard.settings;

import java.util.List;
import java.util.Map;

import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry.SettingDefinition;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry.SettingType;
import org.veldenex.coretuff.database.config.ConfigurationService;

public final class SettingsUtil {

    /**
     * validateValue needs neither argument: it checks a value against its definition alone.
     */
    public SettingsUtil(CoreTuff plugin, ConfigurationService configService) {
    }

    /**
     * Numbers for INT and LONG must be integral; every number must lie within the definition's
     * min and max. The text types (string, color, duration, json, password) take strings.
     */
    public boolean validateValue(Object value, SettingDefinition definition) {
        if (value == null) return false;
        return switch (definition.type()) {
            case SettingType.IntegerType t -> (value instanceof Integer || value instanceof Long) && inRange((Number) value, definition);
            case SettingType.LongType t -> (value instanceof Integer || value instanceof Long) && inRange((Number) value, definition);
            case SettingType.DoubleType t -> value instanceof Number n && inRange(n, definition);
            case SettingType.BooleanType t -> value instanceof Boolean;
            case SettingType.EnumType t -> definition.options() != null && definition.options().contains(value);
            case SettingType.ListType t -> value instanceof List;
            case SettingType.MapType t -> value instanceof Map;
            default -> value instanceof String;
        };
    }

    private boolean inRange(Number value, SettingDefinition definition) {
        double d = value.doubleValue();
        return (definition.min() == null || d >= definition.min())
            && (definition.max() == null || d <= definition.max());
    }
}
