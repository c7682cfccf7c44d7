package org.veldenex.coretuff.internal.platform;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.platform.SignatureVerifier;

/**
 * RSA + SHA-256 addon jar signature verifier.
 *
 * <p>The public key for verification is embedded in {@code PUBLIC_KEY_BYTES} as
 * X.509 DER-encoded bytes. The verifier reads the algorithm and Base64 signature
 * from the addon manifest, computes a SHA-256 digest of the jar file, and verifies
 * the RSA signature over that digest.
 *
 * <p>While {@code PUBLIC_KEY_BYTES} is empty, signed addons are reported as
 * {@code UNSIGNED}.
 */
public class SignatureVerifierImpl implements SignatureVerifier {

    /**
     * X.509 DER-encoded RSA public key for CoreTuff addon verification.
     * Empty while no key is configured.
     */
    private static final byte[] PUBLIC_KEY_BYTES = new byte[0];

    // ------------------------------------------------------------------
    // SignatureVerifier
    // ------------------------------------------------------------------

    @Override
    public VerificationResult verify(AddonManifest manifest, Path jarPath) {
        // 1. Unsigned addon path
        if (!manifest.isSigned()) {
            // Unsigned manifests return before any other check, including the algorithm check
            // below.
            return VerificationResult.unsigned();
        }

        // 2. Algorithm check
        String algorithm = manifest.signature().algorithm();
        // This runs before the key check, so a non-RSA signature fails even when no key is
        // configured.
        if (!"RSA".equalsIgnoreCase(algorithm)) {
            return VerificationResult.failed("Unsupported signature algorithm: " + algorithm);
        }

        // 3. Key-not-configured path
        if (PUBLIC_KEY_BYTES.length == 0) {
            // Public key not embedded — treat as UNSIGNED.
            return VerificationResult.unsigned();
        }

        // 4. Real verification
        try {
            PublicKey publicKey = readPublicKey();
            // The signer must apply SHA256withRSA to the 32-byte SHA-256 digest of the jar, not to
            // the jar bytes. Only the digest is fed in here.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);

            // The signature covers the SHA-256 digest of the jar file.
            byte[] jarDigest = computeDigest(jarPath);
            sig.update(jarDigest);

            // Malformed Base64 throws IllegalArgumentException. The catch below turns it into a
            // failed result.
            byte[] signatureValue = Base64.getDecoder().decode(manifest.signature().value());
            boolean valid = sig.verify(signatureValue);

            if (valid) {
                return VerificationResult.passed("RSA");
            } else {
                return VerificationResult.failed("Signature does not match jar contents");
            }
        } catch (Exception e) {
            // Any error becomes a failed result instead of propagating to the caller. This covers
            // an unreadable jar, a malformed key or a missing algorithm.
            return VerificationResult.failed("Verification error: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * Reconstructs the {@link PublicKey} from {@link #PUBLIC_KEY_BYTES}.
     *
     * @throws Exception if the encoded bytes are malformed or the algorithm
     *         is unavailable.
     */
    private PublicKey readPublicKey() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(PUBLIC_KEY_BYTES));
    }

    /**
     * Computes the SHA-256 digest of the file at {@code jarPath}.
     * Reads in 8 KiB chunks to avoid holding the whole jar in memory.
     */
    private byte[] computeDigest(Path jarPath) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream is = Files.newInputStream(jarPath)) {
            // The jar is digested from first to last byte, so any change to the file after signing
            // makes verification fail.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        }
        return md.digest();
    }
}
