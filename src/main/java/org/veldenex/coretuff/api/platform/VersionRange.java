package org.veldenex.coretuff.api.platform;

/**
 * Parsed semantic version range specification.
 *
 * <p>Supports the following range syntaxes:</p>
 * <ul>
 *   <li>{@code ^2.0.0} — caret: compatible with 2.x.x (same major version)</li>
 *   <li>{@code ~1.2.0} — tilde: compatible with 1.2.x (same major.minor)</li>
 *   <li>{@code >=1.0.0, <2.0.0} — explicit range</li>
 *   <li>{@code >=1.0.0} — minimum version only (no upper bound)</li>
 *   <li>{@code <2.0.0} — maximum version only</li>
 *   <li>{@code =1.2.3} — exact version match</li>
 * </ul>
 *
 * <p>This class is immutable.</p>
 */
public final class VersionRange {

    /**
     * The raw range string as declared (e.g. "^2.0.0", ">=1.0.0, <2.0.0").
     */
    private final String raw;

    /**
     * Parsed from the raw range string — the lower bound (inclusive or exclusive).
     * Null if the range has no lower bound (e.g. "&lt;2.0.0").
     */
    private final VersionBound lower;

    /**
     * Parsed from the raw range string — the upper bound (inclusive or exclusive).
     * Null if the range has no upper bound (e.g. "&gt;=1.0.0").
     */
    private final VersionBound upper;

    /**
     * A null lower or upper bound means that side is unbounded; contains skips it.
     */
    private VersionRange(String raw, VersionBound lower, VersionBound upper) {
        this.raw = raw;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Parse a version range specification string.
     *
     * @param spec the range specification string
     * @return parsed VersionRange
     * @throws IllegalArgumentException if the spec is malformed
     */
    public static VersionRange parse(String spec) {
        // A null spec throws NullPointerException here, not IllegalArgumentException.
        String trimmed = spec.trim();

        if (trimmed.startsWith("^")) {
            return parseCaret(trimmed.substring(1).trim());
        }
        if (trimmed.startsWith("~")) {
            return parseTilde(trimmed.substring(1).trim());
        }

        // Check for range with lower and upper bound: ">=1.0.0, <2.0.0"
        if (trimmed.startsWith(">=")) {
            // Only the ">=" form accepts a second bound after a comma, and its lower bound is
            // always inclusive. Example: ">=1.0.0, <2.0.0" gives [1.0.0, 2.0.0).
            int comma = trimmed.indexOf(',');
            if (comma != -1 && trimmed.contains("<")) {
                String lowerStr = trimmed.substring(2, comma).trim();
                String upperStr = trimmed.substring(comma + 1).trim();
                // "<=" is tested before stripping one character so that "<=2.0.0" is not parsed as
                // "=2.0.0".
                boolean upperInclusive = upperStr.startsWith("<=");
                if (upperInclusive) {
                    upperStr = upperStr.substring(2).trim();
                } else {
                    upperStr = upperStr.substring(1).trim();
                }
                return new VersionRange(trimmed,
                        new VersionBound(Version.parse(lowerStr), true),
                        new VersionBound(Version.parse(upperStr), upperInclusive));
            }
            // ">=1.0.0" with no upper bound
            return new VersionRange(trimmed,
                    new VersionBound(Version.parse(trimmed.substring(2).trim()), true),
                    null);
        }
        // Must stay after the ">=" check, since ">=" also starts with ">".
        if (trimmed.startsWith(">")) {
            return new VersionRange(trimmed,
                    new VersionBound(Version.parse(trimmed.substring(1).trim()), false),
                    null);
        }
        if (trimmed.startsWith("<=")) {
            return new VersionRange(trimmed,
                    null,
                    new VersionBound(Version.parse(trimmed.substring(2).trim()), true));
        }
        // Must stay after the "<=" check for the same reason.
        if (trimmed.startsWith("<")) {
            return new VersionRange(trimmed,
                    null,
                    new VersionBound(Version.parse(trimmed.substring(1).trim()), false));
        }
        // Both bounds are the same inclusive version, so only that exact version matches.
        if (trimmed.startsWith("=")) {
            Version v = Version.parse(trimmed.substring(1).trim());
            return new VersionRange(trimmed,
                    new VersionBound(v, true),
                    new VersionBound(v, true));
        }

        // Bare version — treat as exact match
        Version v = Version.parse(trimmed);
        return new VersionRange(trimmed,
                new VersionBound(v, true),
                new VersionBound(v, true));
    }

    private static VersionRange parseCaret(String ver) {
        Version v = Version.parse(ver);
        Version upper;
        // The upper bound bumps the leftmost non-zero component: ^2.3.1 gives [2.3.1, 3.0.0),
        // ^0.3.1 gives [0.3.1, 0.4.0), ^0.0.3 gives [0.0.3, 0.0.4).
        if (v.major() != 0) {
            upper = new Version(v.major() + 1, 0, 0);
        } else if (v.minor() != 0) {
            upper = new Version(0, v.minor() + 1, 0);
        } else {
            upper = new Version(0, 0, v.patch() + 1);
        }
        // Raw is rebuilt from the trimmed version, so "^ 2.0.0" is stored and compared as
        // "^2.0.0". The same applies to tilde.
        return new VersionRange("^" + ver,
                new VersionBound(v, true),
                new VersionBound(upper, false));
    }

    private static VersionRange parseTilde(String ver) {
        Version v = Version.parse(ver);
        // Upper bound is the next minor, exclusive: ~1.2.3 gives [1.2.3, 1.3.0); ~1 parses as
        // 1.0.0 and gives [1.0.0, 1.1.0).
        return new VersionRange("~" + ver,
                new VersionBound(v, true),
                new VersionBound(new Version(v.major(), v.minor() + 1, 0), false));
    }

    /**
     * Check if a version falls within this range.
     *
     * @param version the version to check
     * @return true if the version is in range
     */
    public boolean contains(Version version) {
        if (lower != null) {
            int cmp = version.compareTo(lower.version);
            // A version equal to a bound is in range only if that bound is inclusive.
            if (cmp < 0 || (cmp == 0 && !lower.inclusive)) {
                return false;
            }
        }
        if (upper != null) {
            int cmp = version.compareTo(upper.version);
            if (cmp > 0 || (cmp == 0 && !upper.inclusive)) {
                return false;
            }
        }
        return true;
    }

    /** Raw range string as declared. */
    public String raw() {
        return raw;
    }

    @Override
    public String toString() {
        return raw;
    }

    /**
     * A bound on a version range.
     *
     * @param version the version at the bound
     * @param inclusive whether the bound is inclusive (true = {@code >=} or {@code <=},
     *                  false = {@code >} or {@code <})
     */
    public record VersionBound(Version version, boolean inclusive) {}

    /**
     * A parsed semantic version.
     * An optional suffix starting with a hyphen or plus is ignored.
     *
     * @param major major version component
     * @param minor minor version component
     * @param patch patch version component
     */
    public record Version(int major, int minor, int patch) implements Comparable<Version> {

        /**
         * Parse a semantic version string (e.g. "1.2.3", "1.2.3-alpha").
         *
         * @param s the version string
         * @return parsed version
         * @throws IllegalArgumentException if the format is invalid
         */
        public static Version parse(String s) {
            String[] parts = s.split("\\.");
            int maj = 0, min = 0, pat = 0;
            // An empty string, an empty component, a negative number or a value outside int range
            // fails parseInt and is rethrown as IllegalArgumentException.
            try {
                maj = parts.length > 0 ? Integer.parseInt(stripSuffix(parts[0])) : 0;
                min = parts.length > 1 ? Integer.parseInt(stripSuffix(parts[1])) : 0;
                pat = parts.length > 2 ? Integer.parseInt(stripSuffix(parts[2])) : 0;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version string: " + s, e);
            }
            return new Version(maj, min, pat);
        }

        private static String stripSuffix(String part) {
            // Cuts at whichever of '-' or '+' comes first: "3+build-1" becomes "3".
            int hyphen = part.indexOf('-');
            int plus = part.indexOf('+');
            int cut = -1;
            if (hyphen >= 0 && plus >= 0) {
                cut = Math.min(hyphen, plus);
            } else if (hyphen >= 0) {
                cut = hyphen;
            } else if (plus >= 0) {
                cut = plus;
            }
            return cut >= 0 ? part.substring(0, cut) : part;
        }

        @Override
        public int compareTo(Version o) {
            // Compares numerically, component by component. Suffixes are already dropped, so
            // 1.2.3-alpha compares equal to 1.2.3.
            int cmp = Integer.compare(major, o.major);
            if (cmp != 0) return cmp;
            cmp = Integer.compare(minor, o.minor);
            if (cmp != 0) return cmp;
            return Integer.compare(patch, o.patch);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof VersionRange that) {
            // Equality is by raw text only, so "^1.0.0" and ">=1.0.0, <2.0.0" are unequal even
            // though they accept the same versions.
            return raw.equals(that.raw);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return raw.hashCode();
    }
}
