package org.veldenex.coretuff.internal.addon;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * ClassLoader for a single addon JAR.
 *
 * - Extends URLClassLoader with the addon JAR injected as a URL.
 * - Delegates to the given parent ClassLoader.
 * - Exposes `addonId` so the owning addon of a loaded class can be identified.
 */
public class AddonClassLoader extends URLClassLoader {

  static {
    registerAsParallelCapable();
  }

  private final String addonId;

  public AddonClassLoader(String addonId, Path jarPath, ClassLoader parent) {
    super(new URL[0], parent);
    this.addonId = addonId;
    addJar(jarPath);
  }

  public String addonId() { return addonId; }

  private void addJar(Path path) {
    try {
      addURL(path.toUri().toURL());
    } catch (Exception e) {
      throw new RuntimeException("Failed to add URL for addon: " + addonId, e);
    }
  }
}
