/*
 * Decides which requested capabilities an addon receives by comparing its trust level with a fixed
 * minimum trust level set for each capability in a static table. Both resolve overloads pass every
 * request through isCapabilityAllowed and collect the passing ones into a read-only set. policyFor
 * hands out the same table entry to callers that need the whole policy.
 */
package org.veldenex.coretuff.internal.platform;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;
import org.veldenex.coretuff.api.platform.CapabilityManager;

/**
 * Resolves and validates addon capability requests based on trust levels.
 */
public class CapabilityManagerImpl implements CapabilityManager {

    /**
     * Filled once in the static block below and only read afterwards. A capability with no entry
     * here is refused by isCapabilityAllowed and gets a null policy from policyFor.
     */
    private static final Map<Capability, CapabilityPolicy> POLICIES = new EnumMap<>(Capability.class);

    static {
        // Each entry pairs a capability with its minimum trust level. PLACEHOLDER_API and
        // SCHEDULER require TRUST_PUBLIC, so a TRUST_PUBLIC addon passes the check for them with
        // equal ordinals.
        POLICIES.put(Capability.ECONOMY, new CapabilityPolicy(
                Capability.ECONOMY, TrustLevel.TRUST_INTERNAL, false));
        POLICIES.put(Capability.TRANSACTIONS, new CapabilityPolicy(
                Capability.TRANSACTIONS, TrustLevel.TRUST_INTERNAL, false));
        POLICIES.put(Capability.HOMES, new CapabilityPolicy(
                Capability.HOMES, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.WARPS, new CapabilityPolicy(
                Capability.WARPS, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.PLAYER_DATA, new CapabilityPolicy(
                Capability.PLAYER_DATA, TrustLevel.TRUST_INTERNAL, true));
        POLICIES.put(Capability.PLACEHOLDER_API, new CapabilityPolicy(
                Capability.PLACEHOLDER_API, TrustLevel.TRUST_PUBLIC, false));
        POLICIES.put(Capability.WEB, new CapabilityPolicy(
                Capability.WEB, TrustLevel.TRUST_INTERNAL, true));
        POLICIES.put(Capability.SCHEDULER, new CapabilityPolicy(
                Capability.SCHEDULER, TrustLevel.TRUST_PUBLIC, false));
        POLICIES.put(Capability.CONFIG, new CapabilityPolicy(
                Capability.CONFIG, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.DISCORD, new CapabilityPolicy(
                Capability.DISCORD, TrustLevel.TRUST_INTERNAL, true));
        POLICIES.put(Capability.TELEPORTATION, new CapabilityPolicy(
                Capability.TELEPORTATION, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.EXECUTION, new CapabilityPolicy(
                Capability.EXECUTION, TrustLevel.TRUST_INTERNAL, true));
        POLICIES.put(Capability.LAND, new CapabilityPolicy(
                Capability.LAND, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.MODERATION, new CapabilityPolicy(
                Capability.MODERATION, TrustLevel.TRUST_INTERNAL, true));
        POLICIES.put(Capability.KITS, new CapabilityPolicy(
                Capability.KITS, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.SECURITY, new CapabilityPolicy(
                Capability.SECURITY, TrustLevel.TRUST_INTERNAL, true));
        POLICIES.put(Capability.UTILITY, new CapabilityPolicy(
                Capability.UTILITY, TrustLevel.TRUST_PARTNER, false));
        POLICIES.put(Capability.ANALYTICS, new CapabilityPolicy(
                Capability.ANALYTICS, TrustLevel.TRUST_INTERNAL, false));
        POLICIES.put(Capability.PLAYER, new CapabilityPolicy(
                Capability.PLAYER, TrustLevel.TRUST_PARTNER, false));
    }

    @Override
    public Set<Capability> resolve(AddonManifest manifest) {
        // Uses the trust level declared in the manifest as it stands. PlatformImpl.loadAddon calls
        // the two-argument overload instead, so that it can pass a level backed by the signature
        // check.
        return resolve(manifest.requestedCapabilities(), manifest.trustLevel());
    }

    @Override
    public Set<Capability> resolve(Set<Capability> requested, TrustLevel trustLevel) {
        // EnumSet keeps the result in Capability declaration order and collapses duplicate
        // requests; an empty request gives an empty set.
        Set<Capability> granted = EnumSet.noneOf(Capability.class);
        for (Capability cap : requested) {
            if (isCapabilityAllowed(cap, trustLevel)) {
                granted.add(cap);
            }
        }
        // Callers get a read-only view, so the granted set cannot be widened after resolution.
        return Collections.unmodifiableSet(granted);
    }

    @Override
    public boolean isCapabilityAllowed(Capability capability, TrustLevel trustLevel) {
        // The outcome depends on the declaration order of the TrustLevel constants: a level passes
        // when its ordinal is not greater than the policy's minimum. Reordering that enum would
        // change every grant, while a level equal to the minimum always passes.
        CapabilityPolicy policy = POLICIES.get(capability);
        // Capabilities without a policy are denied rather than treated as unrestricted.
        if (policy == null) return false;
        // Allow if trust level ordinal <= required trust level ordinal
        return trustLevel.ordinal() <= policy.minimumTrust().ordinal();
    }

    @Override
    public CapabilityPolicy policyFor(Capability capability) {
        // Returns null for a capability with no entry in the table.
        return POLICIES.get(capability);
    }
}
