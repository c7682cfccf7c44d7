/*
 * Wires together the addon subsystems and drives each addon from jar to running instance.
 * loadAllAddons parses the manifests in a directory and orders them with the dependency resolver.
 * For each one it calls loadAddon, which loads the jar, checks version compatibility and
 * signature, resolves capabilities for the chosen trust level and injects the API; loadAllAddons
 * then enables it. Two maps carry state between these steps. contexts holds the context each
 * successful injection returns, which enabling requires. running holds enabled or directly
 * registered addons, which dependency checks, lookups and shutdown consult.
 */
package org.veldenex.coretuff.internal.platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;
import org.veldenex.coretuff.api.addon.AddonContext;
import org.veldenex.coretuff.api.addon.AddonLifecycle;
import org.veldenex.coretuff.api.addon.AddonLoadResult;
import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;
import org.veldenex.coretuff.api.diagnostics.DiagnosticProvider;
import org.veldenex.coretuff.api.economy.EconomyApi;
import org.veldenex.coretuff.api.economy.InterestApi;
import org.veldenex.coretuff.api.economy.TransactionApi;
import org.veldenex.coretuff.api.placeholder.PlaceholderRegistrar;
import org.veldenex.coretuff.api.platform.CapabilityManager;
import org.veldenex.coretuff.api.platform.DependencyResolver;
import org.veldenex.coretuff.api.platform.Platform;
import org.veldenex.coretuff.api.platform.PlatformSecurityManager;
import org.veldenex.coretuff.api.platform.ServiceRegistry;
import org.veldenex.coretuff.api.platform.SignatureVerifier;
import org.veldenex.coretuff.api.platform.VersionCompatibilityManager;
import org.veldenex.coretuff.api.scheduler.Scheduler;
import org.veldenex.coretuff.internal.addon.AddonLoaderImpl;
import org.veldenex.coretuff.internal.addon.LifecycleManagerImpl;
import org.veldenex.coretuff.internal.addon.ManifestParser;
import org.veldenex.coretuff.internal.config.AddonConfigManager;
import org.veldenex.coretuff.internal.diagnostics.DiagnosticProviderRegistry;
import org.veldenex.coretuff.internal.placeholder.PlaceholderRegistrarImpl;
import org.veldenex.coretuff.internal.scheduler.SchedulerImpl;

/**
 * Core platform implementation. Bootstraps all subsystems and exposes
 * the Platform API that addons depend on.
 */
public class PlatformImpl implements Platform {

    /**
     * Returned by platformLogger as well as used for this class's own warnings.
     */
    private static final Logger LOG = Logger.getLogger(PlatformImpl.class.getName());

    private final String name;
    private final String version;
    private final boolean folia;

    private final ServiceRegistryImpl serviceRegistry;
    private final VersionCompatibilityManagerImpl versionCompatibility;
    private final DependencyResolverImpl dependencyResolver;
    private final SignatureVerifierImpl signatureVerifier;
    private final CapabilityManagerImpl capabilityManager;
    private final PlatformSecurityManagerImpl securityManager;
    private final SchedulerImpl scheduler;
    private final PlaceholderRegistrarImpl placeholderRegistrar;
    private final AddonConfigManager configManager;
    private final DiagnosticProviderRegistry diagnosticRegistry;
    private final AddonLoaderImpl addonLoader;
    private final LifecycleManagerImpl lifecycleManager;

    /**
     * Holds addons that are enabled or were registered directly, in insertion order; loadAllAddons
     * uses it to decide whether a dependency is available.
     */
    private final Map<String, AddonLifecycle> running = new LinkedHashMap<>();
    /**
     * Holds the context from each successful injection, keyed by addon id. Enabling needs it, so
     * an addon not loaded through loadAddon cannot be enabled here.
     */
    private final Map<String, AddonContext> contexts = new LinkedHashMap<>();

    public PlatformImpl(
            String name, String version, boolean folia,
            File addonsDir, File configsDir, File logsDir, File cacheDir,
            ClassLoader platformClassLoader,
            Plugin plugin,
            EconomyApi economyApi,
            TransactionApi transactionApi,
            InterestApi interestApi) {

        this.name = name;
        this.version = version;
        this.folia = folia;

        this.serviceRegistry = new ServiceRegistryImpl();
        this.versionCompatibility = new VersionCompatibilityManagerImpl();
        this.dependencyResolver = new DependencyResolverImpl();
        this.signatureVerifier = new SignatureVerifierImpl();
        this.capabilityManager = new CapabilityManagerImpl();
        this.securityManager = new PlatformSecurityManagerImpl();
        this.scheduler = new SchedulerImpl(plugin, folia);
        this.placeholderRegistrar = new PlaceholderRegistrarImpl();
        this.configManager = new AddonConfigManager(plugin, configsDir);
        this.diagnosticRegistry = new DiagnosticProviderRegistry();

        // Creates the config, log and cache folders and ignores the result; the addons folder is
        // instead created by loadAllAddons when it is missing.
        configsDir.mkdirs();
        logsDir.mkdirs();
        cacheDir.mkdirs();

        this.addonLoader = new AddonLoaderImpl(platformClassLoader);
        // Receives the security manager, scheduler, placeholder registrar, config manager and this
        // platform, so injection can hand addons these shared instances.
        this.lifecycleManager = new LifecycleManagerImpl(
                addonsDir, configsDir, logsDir, cacheDir,
                folia, version,
                economyApi, transactionApi, interestApi,
                securityManager, scheduler, this,
                placeholderRegistrar, configManager);

        // Register core services
        serviceRegistry.register(
                Scheduler.class,
                scheduler, ServiceRegistry.ServicePriority.NORMAL);
        serviceRegistry.register(
                PlaceholderRegistrar.class,
                placeholderRegistrar, ServiceRegistry.ServicePriority.NORMAL);
        // Core services are registered at NORMAL priority; the platform registers itself so it can
        // be looked up through the registry like the others.
        serviceRegistry.register(
                Platform.class,
                this, ServiceRegistry.ServicePriority.NORMAL);
    }

    @Override public String name() { return name; }
    @Override public String version() { return version; }
    @Override public boolean isFolia() { return folia; }

    @Override public ServiceRegistry serviceRegistry() { return serviceRegistry; }
    @Override public VersionCompatibilityManager versionCompatibility() { return versionCompatibility; }
    @Override public DependencyResolver dependencyResolver() { return dependencyResolver; }
    @Override public SignatureVerifier signatureVerifier() { return signatureVerifier; }
    @Override public CapabilityManager capabilityManager() { return capabilityManager; }
    @Override public PlatformSecurityManager securityManager() { return securityManager; }

    @Override public Logger platformLogger() { return LOG; }

    public Scheduler scheduler() { return scheduler; }
    public PlaceholderRegistrar placeholderRegistrar() { return placeholderRegistrar; }
    public AddonConfigManager configManager() { return configManager; }
    public DiagnosticProviderRegistry diagnosticRegistry() { return diagnosticRegistry; }

    public void registerDiagnosticProvider(DiagnosticProvider provider) {
        diagnosticRegistry.register(provider);
    }

    // --- Addon loading ----------------------------------------------------

    @Override
    public AddonLoadResult loadAddon(Path jarPath) {
        // The loader must succeed first; its own failure result is returned unchanged.
        AddonLoadResult loadResult = addonLoader.load(jarPath);
        if (!loadResult.success()) return loadResult;

        AddonManifest manifest = loadResult.manifest();
        if (manifest == null) {
            return AddonLoadResult.failure(null, List.of("Unknown manifest after load"));
        }

        // Looked up again by manifest id because injection and enabling work on the loaded entry,
        // not on the result.
        AddonLoaderImpl.LoadedAddon loaded = addonLoader.get(manifest.id());
        if (loaded == null) {
            return AddonLoadResult.failure(manifest, List.of("Addon not found after load"));
        }

        // Compatibility check
        VersionCompatibilityManager.CompatibilityResult compat = versionCompatibility.check(manifest, version);
        if (!compat.compatible()) {
            // Each failure from here on unloads the jar again, so the loader does not keep an
            // addon that never received a context.
            addonLoader.unload(manifest.id());
            return AddonLoadResult.failure(manifest, List.of(compat.reason()));
        }

        // Signature verification; only a verified signature backs the declared trust level
        TrustLevel trustLevel = TrustLevel.TRUST_PUBLIC;
        // Unsigned addons skip verification and stay at TRUST_PUBLIC, whatever level their
        // manifest declares.
        if (manifest.isSigned()) {
            SignatureVerifier.VerificationResult sigResult =
                    signatureVerifier.verify(manifest, jarPath);
            if (!sigResult.valid()) {
                String msg = "Signature verification failed for '" + manifest.id() + "': " + sigResult.detail();
                LOG.warning(msg);
                // An invalid signature rejects only addons declaring TRUST_INTERNAL; any other
                // addon keeps loading at TRUST_PUBLIC after the warning.
                if (manifest.trustLevel() == TrustLevel.TRUST_INTERNAL) {
                    addonLoader.unload(manifest.id());
                    return AddonLoadResult.failure(manifest, List.of(msg));
                }
            } else if (sigResult.algorithm() != null) {
                // A valid result without an algorithm still leaves the addon at TRUST_PUBLIC.
                trustLevel = manifest.trustLevel();
            }
        }

        // Resolve capabilities
        Set<Capability> granted = capabilityManager.resolve(manifest.requestedCapabilities(), trustLevel);

        // Inject API and load the addon
        LifecycleManagerImpl.InjectResult inject = lifecycleManager.injectAndLoad(
                loaded, granted, trustLevel);

        if (!inject.success()) {
            addonLoader.unload(manifest.id());
            return AddonLoadResult.failure(manifest, List.of(inject.error()));
        }

        // Stored before success is returned so that enableAddon and loadAllAddons can enable the
        // addon; loadAddon itself neither enables it nor adds it to running.
        contexts.put(manifest.id(), inject.context());

        List<String> warnings = new ArrayList<>();
        if (!manifest.isSigned()) {
            warnings.add("Unsigned addon — trust level: " + trustLevel);
        }
        // Example: an unsigned addon requesting SCHEDULER and ECONOMY is resolved at TRUST_PUBLIC.
        // SCHEDULER passes because its minimum equals that level, while ECONOMY follows the
        // TrustLevel ordinal order and, if refused, becomes a warning here.
        for (Capability requested : manifest.requestedCapabilities()) {
            if (!granted.contains(requested)) {
                warnings.add("Capability '" + requested + "' was requested but not granted (trust level: "
                        + trustLevel + ")");
            }
        }

        // Warnings ride along with a success result; they never turn a load into a failure.
        return warnings.isEmpty()
                ? AddonLoadResult.success(manifest)
                : AddonLoadResult.success(manifest, warnings);
    }

    @Override
    public List<AddonLoadResult> loadAllAddons(Path addonsDirectory) {
        List<AddonLoadResult> results = new ArrayList<>();

        // Parse manifests and resolve dependencies
        List<AddonManifest> manifests = new ArrayList<>();
        Map<String, Path> jarPaths = new LinkedHashMap<>();

        // A missing directory is created and an empty list returned, so that run loads nothing.
        if (!Files.isDirectory(addonsDirectory)) {
            try {
                Files.createDirectories(addonsDirectory);
            } catch (IOException e) {
                LOG.warning("Could not create addons directory: " + e.getMessage());
            }
            return results;
        }

        try (Stream<Path> files = Files.list(addonsDirectory)) {
            // Only entries whose path ends in .jar are considered; other files are skipped without
            // a result.
            List<Path> jars = files.filter(p -> p.toString().endsWith(".jar")).toList();
            for (Path jar : jars) {
                AddonManifest m = ManifestParser.parse(jar);
                if (m != null) {
                    manifests.add(m);
                    // Keyed by manifest id, so a second jar declaring the same id replaces the
                    // first jar's path.
                    jarPaths.put(m.id(), jar);
                } else {
                    // A jar without a parseable manifest gets a failure result with no manifest,
                    // but the other jars are still processed.
                    results.add(AddonLoadResult.failure(null,
                            List.of("Missing or invalid addon.yml in " + jar.getFileName())));
                }
            }
        } catch (IOException e) {
            results.add(AddonLoadResult.failure(null,
                    List.of("Failed to list addons directory: " + e.getMessage())));
            return results;
        }

        // Dependency resolution
        DependencyResolver.ResolutionResult resolution = dependencyResolver.resolve(manifests);
        // Any missing dependency or cycle aborts the whole batch: nothing is loaded, and one
        // failure result carries every resolver error.
        if (!resolution.success()) {
            LOG.severe("Dependency resolution failed: " + String.join("; ", resolution.errors()));
            results.add(AddonLoadResult.failure(null, resolution.errors()));
            return results;
        }

        // Load in dependency order
        for (AddonManifest manifest : resolution.ordered()) {
            Path jarPath = jarPaths.get(manifest.id());
            if (jarPath != null) {
                // A dependency that did not load leaves its dependents unloaded as well.
                List<String> notLoaded = manifest.dependencies().stream().filter(dep -> !running.containsKey(dep)).toList();
                // Dependencies come earlier in resolver order and were already enabled, so
                // checking running makes failures cascade. If C needs B, B needs A and A fails, B
                // is refused naming [A], then C is refused naming [B].
                AddonLoadResult r = notLoaded.isEmpty() ? loadAddon(jarPath) : AddonLoadResult.failure(manifest,
                        List.of("Addon '" + manifest.id() + "' needs " + notLoaded + ", which did not load"));
                results.add(r);
                if (r.success()) {
                    // Enable immediately after load
                    AddonLoaderImpl.LoadedAddon loaded = addonLoader.get(manifest.id());
                    if (loaded != null) {
                        AddonContext ctx = contexts.get(manifest.id());
                        if (ctx != null) {
                            // Enabling right after each load puts the addon into running before
                            // any of its dependents is checked.
                            lifecycleManager.enable(loaded, ctx);
                            running.put(manifest.id(), loaded.instance());
                        }
                    }
                }
            }
        }

        return results;
    }

    @Override
    public void enableAddon(String addonId) {
        AddonLoaderImpl.LoadedAddon loaded = addonLoader.get(addonId);
        // Acts only on an addon that is loaded, not already running and has a stored context;
        // otherwise the call does nothing.
        if (loaded != null && !running.containsKey(addonId)) {
            AddonContext ctx = contexts.get(addonId);
            if (ctx != null) {
                lifecycleManager.enable(loaded, ctx);
                running.put(addonId, loaded.instance());
            }
        }
    }

    @Override
    public void disableAddon(String addonId) {
        AddonLoaderImpl.LoadedAddon loaded = addonLoader.get(addonId);
        if (loaded != null) {
            // Leaves the loader entry and context in place, so enableAddon can start the addon
            // again later.
            lifecycleManager.disable(loaded);
            running.remove(addonId);
        }
    }

    @Override
    public AddonLifecycle getAddon(String addonId) {
        return running.get(addonId);
    }

    @Override
    public void registerAddon(String id, AddonLifecycle addon, AddonManifest manifest) {
        // Adds the addon to running without a loader entry or context. It then counts as an
        // available dependency and is listed by getAllAddonIds, but enableAddon and disableAddon
        // do nothing for it, and shutdown only drops it when clearing the map.
        running.put(id, addon);
    }

    @Override
    public Set<Capability> grantedCapabilities(String addonId) {
        // Returns whatever set the security manager holds for this id, which is null when none was
        // registered.
        return securityManager.getGrantedCapabilities(addonId);
    }

    public List<String> getAllAddonIds() {
        // A copy of running's keys in insertion order, so it lists enabled and registered addons,
        // not ones that were only loaded.
        return new ArrayList<>(running.keySet());
    }

    public void shutdown() {
        // Walks a snapshot of the loaded addons. It disables only those still running, then calls
        // onUnload on each one and unloads it.
        for (AddonLoaderImpl.LoadedAddon loaded : new ArrayList<>(addonLoader.allLoaded().values())) {
            if (running.containsKey(loaded.manifest().id())) {
                lifecycleManager.disable(loaded);
            }
            // An onUnload failure is logged and the addon is still unloaded, so one addon's
            // exception here does not stop the rest from shutting down.
            try {
                loaded.instance().onUnload();
            } catch (Exception e) {
                LOG.severe("Failed to unload addon '" + loaded.manifest().name() + "': " + e.getMessage());
            }
            addonLoader.unload(loaded.manifest().id());
        }
        // Clearing both maps last also drops directly registered addons, which were never in the
        // loader.
        running.clear();
        contexts.clear();
    }
}
