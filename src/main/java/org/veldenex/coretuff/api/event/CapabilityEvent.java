/*
 * Immutable record of one capability decision. It holds the addon id, the capability, the trust
 * level involved, whether the capability was granted, denied or revoked, and a reason. The
 * constructor checks none of these for null, so listeners must allow for null values.
 */
package org.veldenex.coretuff.api.event;

import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;

/**
 * Fired when the platform grants, denies, or revokes a capability.
 */
public class CapabilityEvent extends CoreTuffEvent {

    public enum Action {
        GRANTED, DENIED, REVOKED
    }

    /**
     * The addon is identified by its id string rather than by its manifest, unlike
     * AddonLifecycleEvent.
     */
    private final String addonId;
    private final Capability capability;
    private final TrustLevel trustLevel;
    private final Action action;
    private final String reason;

    public CapabilityEvent(String addonId, Capability capability,
            TrustLevel trustLevel, Action action, String reason) {
        this.addonId = addonId;
        this.capability = capability;
        this.trustLevel = trustLevel;
        this.action = action;
        this.reason = reason;
    }

    public String addonId() {
        return addonId;
    }

    public Capability capability() {
        return capability;
    }

    public TrustLevel trustLevel() {
        return trustLevel;
    }

    public Action action() {
        return action;
    }

    /** Why the decision was taken. */
    public String reason() {
        return reason;
    }
}
