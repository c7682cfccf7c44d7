/*
 * Callback for one setting change, plus an optional reload hook that does nothing by default.
 */
package org.veldenex.coretuff.dashboard.settings;

@FunctionalInterface
public interface SettingChangeListener {
    void onSettingChanged(String module, String key, Object oldValue, Object newValue, String setBy);

    default void onReload() {}
}
