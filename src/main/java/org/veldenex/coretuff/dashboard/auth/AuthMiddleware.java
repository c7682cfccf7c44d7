/*
 * Decides whether an incoming dashboard HTTP request may proceed and returns an AuthResult
 * describing the outcome. authenticate first lets the health path and the pairing exchange and
 * status paths through with no claims and no rate counting. Other requests are charged against a
 * per-IP fixed window of 60 requests per minute, then must carry a Bearer token that
 * JwtProvider.verify accepts. The per-IP counters live in a ConcurrentHashMap updated atomically
 * through compute.
 */
package org.veldenex.coretuff.dashboard.auth;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.veldenex.coretuff.dashboard.DashboardConfig;

public final class AuthMiddleware {
    private final JwtProvider jwtProvider;
    private final DashboardConfig config;
    private final Map<String, RateLimitEntry> rateLimitMap = new ConcurrentHashMap<>();
    private static final long RATE_LIMIT_WINDOW_MS = 60_000;
    private static final int MAX_REQUESTS_PER_WINDOW = 60;

    /**
     * Immutable counter; compute swaps in a new instance on each request instead of mutating one.
     */
    private record RateLimitEntry(int count, long windowStart) {}

    /**
     * claims is null both for denials and for the open paths that need no token.
     */
    public record AuthResult(boolean allowed, JwtProvider.JwtClaims claims, String errorMessage) {
        public static AuthResult authorized(JwtProvider.JwtClaims claims) {
            return new AuthResult(true, claims, null);
        }
        public static AuthResult denied(String message) {
            return new AuthResult(false, null, message);
        }
    }

    public AuthMiddleware(JwtProvider jwtProvider, DashboardConfig config) {
        this.jwtProvider = jwtProvider;
        this.config = config;
    }

    public AuthResult authenticate(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();

        // These paths are open because a client exchanging a pair code has no JWT yet; they also
        // skip the rate limit.
        if (path.equals("/api/v1/pair/exchange") || path.startsWith("/api/v1/pair/status/")) {
            return AuthResult.authorized(null);
        }
        if (path.equals("/api/v1/health")) {
            return AuthResult.authorized(null);
        }

        String ip = getClientIp(exchange);
        RateLimitResult rateResult = checkRateLimit(ip);
        if (!rateResult.allowed()) {
            return AuthResult.denied("Rate limit exceeded. Try again in " + rateResult.retryAfterMs() + "ms");
        }

        // The scheme match is case-sensitive and needs exactly "Bearer " with one space; the rest
        // is trimmed before verification.
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7).trim();
            JwtProvider.JwtClaims claims = jwtProvider.verify(token);
            // A null from verify covers both an invalid and an expired token, hence the single
            // combined message.
            if (claims == null) {
                return AuthResult.denied("Invalid or expired JWT token");
            }
            return AuthResult.authorized(claims);
        }

        return AuthResult.denied("Missing or invalid Authorization header");
    }

    private record RateLimitResult(boolean allowed, long retryAfterMs) {}

    private RateLimitResult checkRateLimit(String ip) {
        long now = System.currentTimeMillis();
        // compute runs atomically per key, so concurrent requests from one IP each see the other's
        // increment; a window older than 60 000 ms restarts at a count of 1.
        RateLimitEntry entry = rateLimitMap.compute(ip, (key, existing) -> {
            if (existing == null || now - existing.windowStart() > RATE_LIMIT_WINDOW_MS) {
                return new RateLimitEntry(1, now);
            }
            return new RateLimitEntry(existing.count() + 1, existing.windowStart());
        });

        // Denied requests are counted too, since the increment happens first; the 61st request in
        // a window is the first refused, and with the window opened 20 000 ms ago retryAfter is 60
        // 000 − 20 000 = 40 000 ms.
        if (entry.count() > MAX_REQUESTS_PER_WINDOW) {
            long retryAfter = RATE_LIMIT_WINDOW_MS - (now - entry.windowStart());
            return new RateLimitResult(false, Math.max(retryAfter, 0));
        }
        return new RateLimitResult(true, 0);
    }

    private String getClientIp(HttpExchange exchange) {
        // The connection's own address: a client can write any X-Forwarded-For header.
        InetSocketAddress addr = exchange.getRemoteAddress();
        return addr != null ? addr.getHostString() : "unknown";
    }
}
