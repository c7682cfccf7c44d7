/*
 * Reads addon.yml out of an addon JAR and turns it into an AddonManifest without a YAML library.
 * parse opens the JAR and loadFlat turns the lines into a map of top-level keys whose values are
 * strings, lists or one-level maps. buildManifest then picks known keys out of that map. parse
 * returns null when the entry is missing or any step throws, including a ClassCastException from a
 * key with the wrong shape, so callers see one null for every failure.
 */
package org.veldenex.coretuff.internal.addon;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.SignatureInfo;
import org.veldenex.coretuff.api.addon.TrustLevel;

// Minimal line-based reader for addon.yml (top-level keys with one level of nesting or a block list).
public final class ManifestParser {

  private ManifestParser() {}

  public static AddonManifest parse(Path jarPath) {
    try {
      JarFile jar = new JarFile(jarPath.toFile());
      try {
        JarEntry entry = jar.getJarEntry("addon.yml");
        if (entry == null) return null;
        // The entry stream closes before the JAR itself is closed in the finally block.
        try (InputStream in = jar.getInputStream(entry)) {
          Map<String, Object> raw = loadFlat(in);
          return buildManifest(raw);
        }
      } finally {
        jar.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> loadFlat(InputStream in) throws Exception {
    Map<String, Object> map = new LinkedHashMap<>();
    try (Scanner scanner = new Scanner(in)) {
      String currentKey = null;
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        // Only whole-line comments are skipped. A # after a value stays part of that value.
        if (line.isBlank() || line.trim().startsWith("#")) continue;
        if (currentKey != null && line.trim().startsWith("- ")) {
          // Block list item (- value) under currentKey
          Object existing = map.get(currentKey);
          // The existing list is copied because values from List.of or Arrays.asList are
          // fixed-size. A "" left by an empty key header starts an empty list and is replaced by
          // it.
          List<Object> list = new ArrayList<>(existing instanceof List ? (List<Object>) existing : List.of());
          list.add(line.trim().substring(2).trim());
          map.put(currentKey, list);
        } else if (!line.startsWith(" ") && !line.startsWith("\t")) {
          // Top-level key
          int colon = line.indexOf(':');
          if (colon == -1) continue;
          currentKey = line.substring(0, colon).trim();
          String value = line.substring(colon + 1).trim();
          // An empty value is stored as "" so that a following list item or sub-key can replace
          // it.
          if (value.isEmpty()) {
            map.put(currentKey, "");
          } else {
            map.put(currentKey, parseValue(value));
          }
        } else if (currentKey != null) {
          // Sub-key (nested under currentKey)
          int colon = line.indexOf(':');
          if (colon == -1) continue;
          String subKey = line.substring(0, colon).trim();
          String value = line.substring(colon + 1).trim();
          // A sub-key with an empty value is dropped. Nesting deeper than one level is therefore
          // not kept.
          if (!value.isEmpty()) {
            Object existing = map.get(currentKey);
            if (existing instanceof Map) {
              ((Map<String, Object>) existing).put(subKey, parseValue(value));
            } else {
              Map<String, Object> subMap = new LinkedHashMap<>();
              subMap.put(subKey, parseValue(value));
              map.put(currentKey, subMap);
            }
          }
        }
      }
    }
    return map;
  }

  private static Object parseValue(String value) {
    // For example, "[economy, placeholders]" becomes a fixed-size list of economy and
    // placeholders, and "[]" becomes an empty list. Items are split on a comma plus optional
    // spaces and are not unquoted.
    if (value.startsWith("[") && value.endsWith("]")) {
      // Inline list: [a, b]
      String inner = value.substring(1, value.length() - 1).trim();
      if (inner.isEmpty()) return List.of();
      return Arrays.asList(inner.split(",\\s*"));
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static AddonManifest buildManifest(Map<String, Object> raw) {
    // The casts assume scalar values. A list under one of these keys throws ClassCastException,
    // which parse turns into null. A missing key leaves its field null.
    String name = (String) raw.get("name");
    String id = (String) raw.get("id");
    String version = (String) raw.get("version");
    String author = (String) raw.get("author");
    String description = (String) raw.get("description");
    String website = (String) raw.get("website");
    String coretuffVersion = (String) raw.get("coretuffVersion");

    // Accepts either a list or a single non-blank string for each dependency key.
    List<String> deps = listOrEmpty(raw.get("dependencies"));
    List<String> optDeps = listOrEmpty(raw.get("optionalDependencies"));

    Set<Capability> capabilities = new HashSet<>();
    Object capsRaw = raw.get("requestedCapabilities");
    if (capsRaw instanceof List) {
      for (Object c : (List<Object>) capsRaw) {
        try {
          // Names are upper-cased before lookup, so economy matches a constant ECONOMY. Unknown
          // names are skipped silently, and duplicates collapse in the set.
          capabilities.add(Capability.valueOf(c.toString().toUpperCase()));
        } catch (IllegalArgumentException ignored) {
        }
      }
    }

    SignatureInfo signature = null;
    Object sigRaw = raw.get("signature");
    // A signature counts only when it is a nested map with both algorithm and value present;
    // anything else leaves it null.
    if (sigRaw instanceof Map<?, ?> sigMap) {
      String algo = (String) sigMap.get("algorithm");
      String val = (String) sigMap.get("value");
      if (algo != null && val != null) {
        signature = new SignatureInfo(algo, val);
      }
    }

    // Trust depends on the signature's presence alone. Any complete signature block gives
    // TRUST_INTERNAL; no block gives TRUST_PUBLIC.
    TrustLevel trustLevel = signature != null ? TrustLevel.TRUST_INTERNAL : TrustLevel.TRUST_PUBLIC;

    return new AddonManifest(
        name, id, version, author, description, website, coretuffVersion,
        deps, optDeps, capabilities, signature, trustLevel);
  }

  @SuppressWarnings("unchecked")
  private static List<String> listOrEmpty(Object obj) {
    // Lists are returned as they are, with elements cast to String unchecked. A plain string such
    // as "core" becomes a one-element list.
    if (obj instanceof List) return (List<String>) obj;
    if (obj instanceof String s && !s.isBlank()) return List.of(s);
    return List.of();
  }
}
