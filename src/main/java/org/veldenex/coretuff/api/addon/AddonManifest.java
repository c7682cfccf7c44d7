/*
 * Immutable description of an addon: its identity, authorship, required core version, dependency
 * lists, requested capabilities, optional signature and trust level. The constructor rejects null
 * for the required fields and turns null collections into empty ones, so the list and set
 * accessors never return null. Equality and hashing use only the id. As a result, two manifests
 * with the same id but different versions count as one entry in sets and as one key in maps.
 */
package org.veldenex.coretuff.api.addon;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class AddonManifest {

    private final String name;
    private final String id;
    private final String version;
    private final String author;
    private final String description;
    private final String website;
    private final String coretuffVersion;
    private final List<String> dependencies;
    private final List<String> optionalDependencies;
    private final Set<Capability> requestedCapabilities;
    private final SignatureInfo signature;
    private final TrustLevel trustLevel;

    public AddonManifest(String name, String id, String version, String author,
            String description, String website, String coretuffVersion,
            List<String> dependencies, List<String> optionalDependencies,
            Set<Capability> requestedCapabilities, SignatureInfo signature,
            TrustLevel trustLevel) {

        this.name = Objects.requireNonNull(name, "name");
        this.id = Objects.requireNonNull(id, "id");
        this.version = Objects.requireNonNull(version, "version");
        this.author = Objects.requireNonNull(author, "author");
        // Only description, website and signature may be null; each other scalar fails fast with a
        // NullPointerException naming the field.
        this.description = description;
        this.website = website;
        this.coretuffVersion = Objects.requireNonNull(coretuffVersion, "coretuffVersion");
        // A null list becomes empty; otherwise the list is copied into an unmodifiable one, which
        // throws if any element is null.
        this.dependencies = List.copyOf(dependencies == null ? List.of() : dependencies);
        this.optionalDependencies = List.copyOf(
                optionalDependencies == null ? List.of() : optionalDependencies);

        // Capabilities get the same null handling; the copy is unmodifiable and its iteration
        // order is unspecified.
        this.requestedCapabilities = Set.copyOf(
                requestedCapabilities == null ? Set.of() : requestedCapabilities);

        this.signature = signature;
        this.trustLevel = Objects.requireNonNull(trustLevel, "trustLevel");
    }

    public String name() {
        return name;
    }

    public String id() {
        return id;
    }

    public String version() {
        return version;
    }

    public String author() {
        return author;
    }

    public String description() {
        return description;
    }

    public String website() {
        return website;
    }

    public String coretuffVersion() {
        return coretuffVersion;
    }

    public List<String> dependencies() {
        return dependencies;
    }

    public List<String> optionalDependencies() {
        return optionalDependencies;
    }

    public Set<Capability> requestedCapabilities() {
        return requestedCapabilities;
    }

    /** {@code null} when the addon is unsigned. */
    public SignatureInfo signature() {
        return signature;
    }

    public TrustLevel trustLevel() {
        return trustLevel;
    }

    /**
     * Checks only that a signature is present, not that it verifies.
     */
    public boolean isSigned() {
        return signature != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AddonManifest that))
            return false;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
