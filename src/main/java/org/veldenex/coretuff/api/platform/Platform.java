package org.veldenex.coretuff.api.platform;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.veldenex.coretuff.api.addon.AddonLifecycle;
import org.veldenex.coretuff.api.addon.AddonLoadResult;
import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;

/**
 * The core platform runtime interface.
 *
 * <p>{@code Platform} is the central coordinator for the CoreTuff addon ecosystem.
 * It loads addons, exposes capability enforcement, and provides the service
 * registry used to request platform services.</p>
 */
public interface Platform {

    /**
     * Get the platform name.
     */
    String name();

    /**
     * Get the platform version.
     */
    String version();

    /**
     * Check if the platform is running on Folia.
     */
    boolean isFolia();

    // --- Service Locator ---

    /**
     * Get the service registry for inter-addon and platform service communication.
     */
    ServiceRegistry serviceRegistry();

    // --- Subsystem Access ---

    /**
     * Get the version compatibility manager.
     */
    VersionCompatibilityManager versionCompatibility();

    /**
     * Get the dependency resolver.
     */
    DependencyResolver dependencyResolver();

    /**
     * Get the signature verifier.
     */
    SignatureVerifier signatureVerifier();

    /**
     * Get the capability manager.
     */
    CapabilityManager capabilityManager();

    /**
     * Get the security manager.
     */
    PlatformSecurityManager securityManager();

    /**
     * Get the platform logger.
     */
    Logger platformLogger();

    // --- Addon Lifecycle ---

    /**
     * Discover and load all addons from a directory.
     *
     * @param addonsDirectory the directory containing addon JARs
     * @return list of load results for each discovered addon
     */
    List<AddonLoadResult> loadAllAddons(Path addonsDirectory);

    /**
     * Load a single addon JAR file.
     */
    AddonLoadResult loadAddon(Path jarPath);

    /**
     * Enable a loaded addon.
     */
    void enableAddon(String addonId);

    /**
     * Disable a loaded addon.
     */
    void disableAddon(String addonId);

    /**
     * Get a loaded addon by ID.
     */
    AddonLifecycle getAddon(String addonId);

    /**
     * Register a programmatically-instantiated addon.
     */
    void registerAddon(String addonId, AddonLifecycle addon, AddonManifest manifest);

    // --- Capability Enforcement ---

    /**
     * Get all capabilities currently granted to an addon.
     */
    Set<Capability> grantedCapabilities(String addonId);
}
