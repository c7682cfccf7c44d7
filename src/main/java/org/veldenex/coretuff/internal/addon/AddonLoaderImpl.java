/*
 * Turns an addon JAR into a registered but not yet started addon. load checks that the file exists
 * and reads addon.yml through ManifestParser. It rejects an id already in use, creates an
 * AddonClassLoader whose parent is the platform loader, finds the first top-level class
 * implementing AddonLifecycle, and instantiates it through its no-argument constructor. Successful
 * loads are kept in an insertion-ordered map keyed by manifest id. unload removes an entry and
 * closes its class loader, after which the same id can be loaded again.
 */
package org.veldenex.coretuff.internal.addon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.veldenex.coretuff.api.addon.AddonContext;
import org.veldenex.coretuff.api.addon.AddonLifecycle;
import org.veldenex.coretuff.api.addon.AddonLoadResult;
import org.veldenex.coretuff.api.addon.AddonManifest;

public class AddonLoaderImpl {

  private static final Logger LOG = Logger.getLogger(AddonLoaderImpl.class.getName());

  /**
   * Only successful loads are put here, so allLoaded iterates in the order addons finished
   * loading.
   */
  private final Map<String, LoadedAddon> loaded = new LinkedHashMap<>();
  /**
   * Parent of every addon class loader, so classes visible through it are resolved before an
   * addon's own copies under URLClassLoader's parent-first delegation.
   */
  private final ClassLoader platformClassLoader;

  public AddonLoaderImpl(ClassLoader platformClassLoader) {
    this.platformClassLoader = platformClassLoader;
  }

  /**
   * context is final and load passes null, so entries created by load never carry a context. The
   * one built later comes back in LifecycleManagerImpl.InjectResult instead.
   */
  public static final class LoadedAddon {
    private final AddonManifest manifest;
    private final AddonClassLoader classLoader;
    private final AddonLifecycle instance;
    private final AddonContext context;

    public LoadedAddon(AddonManifest manifest, AddonClassLoader classLoader, AddonLifecycle instance, AddonContext context) {
      this.manifest = manifest;
      this.classLoader = classLoader;
      this.instance = instance;
      this.context = context;
    }

    public AddonManifest manifest() { return manifest; }
    public AddonClassLoader classLoader() { return classLoader; }
    public AddonLifecycle instance() { return instance; }
    public AddonContext context() { return context; }
  }

  /**
   * Loads a JAR, wraps it in its own ClassLoader, parses its manifest,
   * and instantiates the main class — but does NOT call onLoad/onEnable.
   * That is LifecycleManager's job.
   */
  @SuppressWarnings("unchecked")
  public AddonLoadResult load(Path jarPath) {
    // Declared outside the try so the catch block can close a loader that was already created when
    // a later step throws.
    AddonClassLoader classLoader = null;
    try {
      if (!Files.exists(jarPath)) {
        return AddonLoadResult.failure(null, List.of("Jar not found: " + jarPath));
      }

      AddonManifest manifest = ManifestParser.parse(jarPath);
      if (manifest == null) {
        return AddonLoadResult.failure(null, List.of("Missing addon.yml in " + jarPath));
      }

      // The duplicate check runs before any class loader exists, so a second JAR with the same id
      // opens nothing.
      if (loaded.containsKey(manifest.id())) {
        return AddonLoadResult.failure(manifest, List.of("Addon '" + manifest.id() + "' is already loaded"));
      }

      classLoader = new AddonClassLoader(
          manifest.id(), jarPath, platformClassLoader);

      // addon.yml holds no main class, so the first top-level class in the JAR that implements
      // AddonLifecycle is taken
      String mainClass = findMainClass(jarPath, classLoader);
      // Every early return after the loader is created closes it first, releasing the open JAR.
      if (mainClass == null) {
        classLoader.close();
        return AddonLoadResult.failure(manifest, List.of("No main class found in " + jarPath));
      }

      // initialize=true runs the main class's static initializers here, unlike the scan in
      // isLifecycle, which passes false.
      Class<?> mainClazz = Class.forName(mainClass, true, classLoader);
      if (!AddonLifecycle.class.isAssignableFrom(mainClazz)) {
        classLoader.close();
        return AddonLoadResult.failure(manifest, List.of("Main class " + mainClass + " does not implement AddonLifecycle"));
      }

      // A class without a no-argument constructor, or with one that is not accessible, throws here
      // and ends up in the catch as a failure result.
      AddonLifecycle instance = (AddonLifecycle) mainClazz.getDeclaredConstructor().newInstance();

      loaded.put(manifest.id(), new LoadedAddon(manifest, classLoader, instance, null));
      return AddonLoadResult.success(manifest);

    } catch (Exception e) {
      if (classLoader != null) try { classLoader.close(); } catch (Exception ignored) {}
      // The catch-all result carries a null manifest even when parsing had already succeeded.
      return AddonLoadResult.failure(null, List.of("Failed to load " + jarPath + ": " + e.getMessage()));
    }
  }

  public LoadedAddon get(String id) { return loaded.get(id); }

  public Map<String, LoadedAddon> allLoaded() { return Collections.unmodifiableMap(loaded); }

  public void unload(String id) {
    // The entry is removed before closing, so the id becomes free again even if close fails; that
    // failure is only logged.
    LoadedAddon la = loaded.remove(id);
    if (la != null) {
      try {
        la.classLoader().close();
      } catch (Exception e) {
        LOG.warning("Failed to close ClassLoader for addon '" + id + "': " + e.getMessage());
      }
    }
  }

  /**
   * Class names are built from entry paths. For example, com/example/Main.class becomes
   * com.example.Main, while com/example/Main$1.class is skipped because of the $. Any I/O error
   * during the scan yields null, which load reports as no main class.
   */
  private String findMainClass(Path jarPath, ClassLoader classLoader) {
    try {
      JarFile jar = new JarFile(jarPath.toFile());
      try {
        JarEntry entry = jar.getJarEntry("addon.yml");
        if (entry == null) return null;

        // First top-level (non-inner) class in the JAR that implements AddonLifecycle
        return jar.stream()
            .filter(e -> e.getName().endsWith(".class") && !e.getName().contains("$"))
            .map(e -> e.getName().replace('/', '.').replaceAll("\\.class$", ""))
            .filter(name -> isLifecycle(name, classLoader))
            .findFirst()
            .orElse(null);
      } finally {
        jar.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean isLifecycle(String className, ClassLoader classLoader) {
    try {
      // initialize=false keeps candidate classes from running static code during the scan.
      // Catching LinkageError skips classes whose own dependencies cannot be resolved instead of
      // aborting the search.
      return AddonLifecycle.class.isAssignableFrom(Class.forName(className, false, classLoader));
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
