package org.veldenex.coretuff.api.platform;

import java.nio.file.Path;

import org.veldenex.coretuff.api.addon.AddonManifest;

/**
 * Verifies addon JAR signatures.
 */
public interface SignatureVerifier {

    /**
     * Verify an addon JAR's signature and integrity.
     *
     * @param manifest the addon's manifest
     * @param jarPath path to the addon JAR file
     * @return verification result
     */
    VerificationResult verify(AddonManifest manifest, Path jarPath);

    /**
     * Result of signature verification.
     */
    record VerificationResult(
            boolean valid,
            String algorithm,
            String detail
    ) {
        public static VerificationResult passed(String algorithm) {
            return new VerificationResult(true, algorithm, "Signature verified");
        }

        /**
         * Failure also has a null algorithm; only valid separates it from unsigned.
         */
        public static VerificationResult failed(String detail) {
            return new VerificationResult(false, null, detail);
        }

        /**
         * Unsigned counts as valid but has a null algorithm, so valid alone cannot tell a signed
         * addon from an unsigned one; check algorithm as well.
         */
        public static VerificationResult unsigned() {
            return new VerificationResult(true, null, "Unsigned addon — no verification performed");
        }
    }
}
