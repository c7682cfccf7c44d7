/*
 * Keeps the capability set and trust level recorded for each addon id and answers access checks
 * against them. Every check first turns the caller object into an id through resolveCallerId. A
 * caller it does not recognize has no capabilities and counts as TRUST_PUBLIC. checkAccess and
 * denyAccess report a refusal by throwing SecurityException.
 */
package org.veldenex.coretuff.internal.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;
import org.veldenex.coretuff.api.platform.PlatformSecurityManager;

/**
 * Runtime enforcement of capability restrictions per addon.
 */
public class PlatformSecurityManagerImpl implements PlatformSecurityManager {

    private final Map<String, Set<Capability>> grantedCapabilities = new ConcurrentHashMap<>();
    private final Map<String, TrustLevel> trustLevels = new ConcurrentHashMap<>();

    public void registerAddonCapabilities(String addonId,
                                           Set<Capability> capabilities,
                                           TrustLevel trustLevel) {
        // Replaces any earlier entry for the id and stores the set as passed; ConcurrentHashMap
        // rejects a null set or level with NullPointerException.
        grantedCapabilities.put(addonId, capabilities);
        trustLevels.put(addonId, trustLevel);
    }

    public void unregisterAddon(String addonId) {
        grantedCapabilities.remove(addonId);
        trustLevels.remove(addonId);
    }

    @Override
    public void checkAccess(Object caller, Capability capability) {
        if (!hasCapability(caller, capability)) {
            denyAccess(caller, capability, "Addon lacks required capability: " + capability);
        }
    }

    @Override
    public boolean hasCapability(Object caller, Capability capability) {
        String id = resolveCallerId(caller);
        if (id == null) return false;
        Set<Capability> caps = grantedCapabilities.get(id);
        // An id with no registered set has no capabilities.
        return caps != null && caps.contains(capability);
    }

    @Override
    public TrustLevel trustLevel(Object caller) {
        String id = resolveCallerId(caller);
        if (id == null) return TrustLevel.TRUST_PUBLIC;
        // Ids that were never registered fall back to TRUST_PUBLIC.
        return trustLevels.getOrDefault(id, TrustLevel.TRUST_PUBLIC);
    }

    @Override
    public void denyAccess(Object caller, Capability capability, String reason) {
        String id = resolveCallerId(caller);
        // Always throws; the id in the message is null when the caller was neither a String nor a
        // ClassLoader.
        throw new SecurityException(
                "Capability denied [" + capability + "] for " + id + ": " + reason);
    }

    private String resolveCallerId(Object caller) {
        // A String caller is taken as the addon id itself. A ClassLoader is identified by its
        // toString text, so it matches only an entry registered under that exact text.
        if (caller instanceof String s) return s;
        if (caller instanceof ClassLoader cl) return cl.toString();
        return null;
    }

    public Set<Capability> getGrantedCapabilities(String addonId) {
        // Returns null for an unregistered id.
        return grantedCapabilities.get(addonId);
    }
}
