/*
 * Immutable outcome of loading one addon, created only through the static factories: success with
 * no messages, success with warnings, or failure with errors. Each result holds the manifest, a
 * success flag and its own copies of the error and warning lists.
 */
package org.veldenex.coretuff.api.addon;

import java.util.List;

/**
 * Outcome of loading one addon. Errors stop the load; warnings only inform.
 */
public final class AddonLoadResult {

    private final AddonManifest manifest;
    private final boolean success;
    private final List<String> errors;
    private final List<String> warnings;

    private AddonLoadResult(AddonManifest manifest, boolean success,
            List<String> errors, List<String> warnings) {
        this.manifest = manifest;
        this.success = success;
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
        // show here; a null list or null element throws NullPointerException.
        this.errors = List.copyOf(errors);
        this.warnings = List.copyOf(warnings);
    }

    public static AddonLoadResult success(AddonManifest manifest) {
        return new AddonLoadResult(manifest, true, List.of(), List.of());
    }

    public static AddonLoadResult success(AddonManifest manifest, List<String> warnings) {
        return new AddonLoadResult(manifest, true, List.of(), warnings);
    }

    /**
     * The flag comes from the factory, not from the lists, so a failure given an empty error list
     * still reports false.
     */
    public static AddonLoadResult failure(AddonManifest manifest, List<String> errors) {
        return new AddonLoadResult(manifest, false, errors, List.of());
    }

    public AddonManifest manifest() {
        return manifest;
    }

    public boolean success() {
        return success;
    }

    public List<String> errors() {
        return errors;
    }

    public List<String> warnings() {
        return warnings;
    }
}
