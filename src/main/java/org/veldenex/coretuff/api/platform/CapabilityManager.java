/*
 * Declares the capability side of addon enforcement: working out the capabilities an addon gets
 * from its manifest or from a required set and a trust level, testing one capability against a
 * trust level, and looking up each capability's policy.
 */
package org.veldenex.coretuff.api.platform;

import java.util.Set;

import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;

/**
 * Manages capability enforcement for addons.
 */
public interface CapabilityManager {

    Set<Capability> resolve(AddonManifest manifest);

    Set<Capability> resolve(Set<Capability> required, TrustLevel trust);

    boolean isCapabilityAllowed(Capability capability, TrustLevel trustLevel);

    CapabilityPolicy policyFor(Capability capability);

    /**
     * Per-capability policy pairing the capability with a minimum trust level and a dangerous
     * flag.
     */
    record CapabilityPolicy(
            Capability capability,
            TrustLevel minimumTrust,
            boolean dangerous
    ) {}
}
