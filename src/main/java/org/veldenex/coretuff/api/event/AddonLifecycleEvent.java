/*
 * Event carrying an addon's manifest and the lifecycle phase it entered, with one phase for each
 * AddonLifecycle callback, plus the moment the event was built.
 */
package org.veldenex.coretuff.api.event;

import java.time.Instant;

import org.veldenex.coretuff.api.addon.AddonManifest;

/**
 * Fired when an addon enters a lifecycle phase.
 */
public class AddonLifecycleEvent extends CoreTuffEvent {

    public enum Phase {
        LOAD, ENABLE, DISABLE, UNLOAD
    }

    private final AddonManifest manifest;
    private final Phase phase;
    private final Instant timestamp;

    public AddonLifecycleEvent(AddonManifest manifest, Phase phase) {
        this.manifest = manifest;
        this.phase = phase;
        // The timestamp is taken when this object is constructed, not when it is dispatched or
        // handled.
        this.timestamp = Instant.now();
    }

    public AddonManifest manifest() {
        return manifest;
    }

    public Phase phase() {
        return phase;
    }

    public Instant timestamp() {
        return timestamp;
    }
}
