/*
 * Creates and checks the dashboard's tokens with one shared secret: the constructor builds the
 * HMAC algorithm and a verifier from it, generateToken signs with it, and verify checks signature
 * and expiry and unpacks the claims into a JwtClaims record.
 */
package org.veldenex.coretuff.dashboard.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Issues and checks the dashboard's HS256 tokens. The subject is the server UUID.
 */
public final class JwtProvider {
    private final Algorithm algorithm;
    private final JWTVerifier verifier;

    public record JwtClaims(String serverUuid, String serverName, Instant issuedAt, Instant expiresAt) {}

    public JwtProvider(String secret) {
        // The verifier is built only from the algorithm, so no issuer or audience is checked.
        this.algorithm = Algorithm.HMAC256(secret);
        this.verifier = JWT.require(algorithm).build();
    }

    public String generateToken(String serverUuid, String serverName, int expiryHours) {
        Instant now = Instant.now();
        // Expiry is issue time plus expiryHours, so 24 gives a token valid for one day and a
        // negative value an already expired one.
        return JWT.create()
            .withSubject(serverUuid)
            .withClaim("server_name", serverName)
            .withIssuedAt(now)
            .withExpiresAt(now.plus(expiryHours, ChronoUnit.HOURS))
            .sign(algorithm);
    }

    /**
     * Null when the token is malformed, signed with another secret or expired.
     */
    public JwtClaims verify(String token) {
        try {
            DecodedJWT jwt = verifier.verify(token);
            // server_name reads as null for a token signed without that claim.
            return new JwtClaims(jwt.getSubject(), jwt.getClaim("server_name").asString(),
                jwt.getIssuedAtAsInstant(), jwt.getExpiresAtAsInstant());
        } catch (JWTVerificationException e) {
            return null;
        }
    }
}
