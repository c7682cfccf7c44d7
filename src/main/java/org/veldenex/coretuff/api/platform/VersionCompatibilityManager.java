package org.veldenex.coretuff.api.platform;

import org.veldenex.coretuff.api.addon.AddonManifest;

/**
 * Checks an addon's declared CoreTuff version range against the running version.
 */
public interface VersionCompatibilityManager {

    boolean isCompatible(AddonManifest manifest, String coreVersion);

    CompatibilityResult check(AddonManifest manifest, String coreVersion);

    /**
     * reason is null when compatible.
     */
    record CompatibilityResult(boolean compatible, String reason) {
        public static CompatibilityResult ok() {
            return new CompatibilityResult(true, null);
        }

        public static CompatibilityResult failed(String reason) {
            return new CompatibilityResult(false, reason);
        }
    }
}
