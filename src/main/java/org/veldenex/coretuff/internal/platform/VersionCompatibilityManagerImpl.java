package org.veldenex.coretuff.internal.platform;

import java.util.logging.Logger;

import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.platform.VersionCompatibilityManager;
import org.veldenex.coretuff.api.platform.VersionRange;

/**
 * Default {@link VersionCompatibilityManager} backed by {@link VersionRange}.
 *
 * <p>Reads {@link AddonManifest#coretuffVersion()} as a VersionRange string
 * and checks whether the live CoreTuff version falls within that range.
 *
 * <p>Behaviour matrix:
 * <ul>
 *   <li>Version satisfies the range → {@link CompatibilityResult#ok()}
 *   <li>Version does NOT satisfy the range → {@link CompatibilityResult#failed(String)}
 *   <li>{@code coretuffVersion} is blank / absent → {@link CompatibilityResult#failed(String)}
 *   <li>Unparseable range string → {@link CompatibilityResult#failed(String)} (logged as WARNING)
 * </ul>
 *
 * <p>Range syntax is delegated to {@link VersionRange#parse(String)}.
 *
 * @see VersionRange
 */
public class VersionCompatibilityManagerImpl implements VersionCompatibilityManager {

    private static final Logger LOG =
            Logger.getLogger(VersionCompatibilityManagerImpl.class.getName());

    @Override
    public boolean isCompatible(AddonManifest manifest, String coreVersion) {
        // This runs the full check, so the logging in check happens here too.
        return check(manifest, coreVersion).compatible();
    }

    @Override
    public CompatibilityResult check(AddonManifest manifest, String coreVersion) {
        String spec = manifest.coretuffVersion();
        // A null or blank range is rejected. It is not treated as matching every CoreTuff version.
        if (spec == null || spec.isBlank()) {
            return CompatibilityResult.failed(
                    "Addon '" + manifest.id() + "' has no coretuffVersion specified");
        }

        try {
            VersionRange range = VersionRange.parse(spec);
            VersionRange.Version current = VersionRange.Version.parse(coreVersion);

            // A match logs only at FINE. A mismatch or a parse error logs at WARNING.
            if (range.contains(current)) {
                LOG.fine("Addon '" + manifest.id() + "' version range " + spec
                        + " is compatible with CoreTuff " + coreVersion);
                return CompatibilityResult.ok();
            }

            String msg = "Addon '" + manifest.id() + "' requires CoreTuff " + spec
                    + " but current version is " + coreVersion;
            LOG.warning(msg);
            return CompatibilityResult.failed(msg);

        } catch (IllegalArgumentException e) {
            String msg = "Invalid version range '" + spec + "' in addon '"
                    + manifest.id() + "': " + e.getMessage();
            LOG.warning(msg);
            return CompatibilityResult.failed(msg);
        }
    }
}
