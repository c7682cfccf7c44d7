package org.veldenex.coretuff.api.addon;

/**
 * How far an addon is trusted.
 */
public enum TrustLevel {

    /**
     * Declaration order fixes ordinals, TRUST_INTERNAL 0 to TRUST_PUBLIC 2; reordering changes
     * compareTo results.
     */
    TRUST_INTERNAL,

    TRUST_PARTNER,

    TRUST_PUBLIC
}
