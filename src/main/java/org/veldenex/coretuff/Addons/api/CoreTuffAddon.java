package org.veldenex.coretuff.Addons.api;

/**
 * Main class of an old-style addon, named by the main key of its addon.yml. The same context is
 * passed to every call.
 */
public interface CoreTuffAddon {
    void onLoad(CoreTuffAddonContext context);

    void onEnable(CoreTuffAddonContext context);

    void onDisable(CoreTuffAddonContext context);
}
