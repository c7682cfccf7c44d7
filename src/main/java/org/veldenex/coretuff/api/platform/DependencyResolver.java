package org.veldenex.coretuff.api.platform;

import java.util.List;

import org.veldenex.coretuff.api.addon.AddonManifest;

/**
 * Resolves addon load order from dependency declarations.
 */
public interface DependencyResolver {

    /**
     * Resolve load order for all discovered addons.
     *
     * @param manifests all discovered addon manifests
     * @return the resolution result, holding the ordered addons on success
     *         or the errors on failure
     */
    ResolutionResult resolve(List<AddonManifest> manifests);

    /**
     * Result of dependency resolution.
     */
    record ResolutionResult(
            boolean success,
            List<AddonManifest> ordered,
            List<String> errors
    ) {
        /**
         * Success always carries an empty, unmodifiable error list.
         */
        public static ResolutionResult ok(List<AddonManifest> ordered) {
            return new ResolutionResult(true, ordered, List.of());
        }

        /**
         * Failure always carries an empty, unmodifiable ordered list, so neither list is ever null
         * when built through these factories.
         */
        public static ResolutionResult failed(List<String> errors) {
            return new ResolutionResult(false, List.of(), errors);
        }
    }
}
