/*
 * Issues short-lived pairing codes and trades a live code for a JWT from JwtProvider. generateCode
 * purges expired sessions, enforces the configured session cap and stores a PairSession under a
 * fresh random code; exchangeCode removes that session and signs a token with its stored server
 * identity and the configured lifetime. Sessions exist only in a concurrent map, and expiry is
 * checked lazily on each lookup and by cleanup.
 */
package org.veldenex.coretuff.dashboard.auth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.veldenex.coretuff.dashboard.DashboardConfig;

public final class PairingService {
    private final JwtProvider jwtProvider;
    private final DashboardConfig config;
    private final Map<String, PairSession> sessions = new ConcurrentHashMap<>();
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public record PairSession(
        String code,
        long createdAt,
        long expiresAt,
        String creatorIp,
        String serverName,
        String serverUuid
    ) {}

    public record ExchangeResult(
        String token,
        String serverName,
        String serverUuid,
        int expiresInHours
    ) {}

    public PairingService(JwtProvider jwtProvider, DashboardConfig config) {
        this.jwtProvider = jwtProvider;
        this.config = config;
    }

    public String generateCode(String creatorIp, String serverName, String serverUuid) {
        // Purging first keeps expired sessions from counting against the cap.
        cleanup();

        if (sessions.size() >= config.getMaxPairSessions()) {
            // null signals that the cap is reached; PairEndpoints turns it into a 429.
            return null;
        }

        String code;
        // Redraws on a collision with a live code so an existing session is never overwritten.
        do {
            code = generateRandomCode();
        } while (sessions.containsKey(code));

        long now = System.currentTimeMillis();
        // Minutes to milliseconds, e.g. 5 gives 300 000; the long literal keeps the product in
        // long arithmetic.
        long expiryMs = config.getPairCodeExpiryMinutes() * 60_000L;

        sessions.put(code, new PairSession(
            code, now, now + expiryMs, creatorIp, serverName, serverUuid
        ));
        return code;
    }

    public ExchangeResult exchangeCode(String code, String requestIp) {
        PairSession session = sessions.get(code);
        if (session == null) return null;
        // Only strictly later than expiresAt counts as expired, so a code is still accepted in its
        // exact expiry millisecond.
        if (System.currentTimeMillis() > session.expiresAt()) {
            sessions.remove(code);
            return null;
        }
        // The session is removed before the token is signed, so a code cannot be exchanged again
        // afterwards.
        sessions.remove(code);

        String token = jwtProvider.generateToken(session.serverUuid(), session.serverName(), config.getJwtExpiryHours());
        return new ExchangeResult(token, session.serverName(), session.serverUuid(), config.getJwtExpiryHours());
    }

    public boolean isValidCode(String code) {
        PairSession session = sessions.get(code);
        if (session == null) return false;
        // A status check also evicts an expired code it finds.
        if (System.currentTimeMillis() > session.expiresAt()) {
            sessions.remove(code);
            return false;
        }
        return true;
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now > s.expiresAt());
    }

    public int getActiveSessionCount() {
        cleanup();
        return sessions.size();
    }

    // Produces codes shaped like XXXX-XXXX-XXXX-XXXX
    private String generateRandomCode() {
        StringBuilder sb = new StringBuilder(19);
        // 19 positions with dashes at 4, 9 and 14 leave 16 random characters, giving 32^16
        // possible codes.
        for (int i = 0; i < 19; i++) {
            if (i == 4 || i == 9 || i == 14) {
                sb.append('-');
            } else {
                sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
        }
        return sb.toString();
    }
}
