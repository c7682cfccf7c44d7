package org.veldenex.coretuff.api.addon;

/**
 * The lifecycle of an addon.
 */
public interface AddonLifecycle {

    void onLoad(AddonContext context);

    void onEnable(AddonContext context);

    /**
     * Only onLoad and onEnable must be implemented; these two default to doing nothing.
     */
    default void onDisable() {
    }

    default void onUnload() {
    }
}
