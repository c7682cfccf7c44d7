/*
 * Checks WebSocket upgrade requests against JwtProvider and keeps open connections in a concurrent
 * set. It subscribes to SettingsRegistry when constructed, so each change is serialised once and
 * sent to every session. startHeartbeat must be called separately to run the liveness check; stop
 * cancels it, unsubscribes and closes every session. Failed sends and missed pongs both end in
 * drop, which removes and closes the session.
 */
package org.veldenex.coretuff.dashboard.websocket;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.veldenex.coretuff.dashboard.DashboardConfig;
import org.veldenex.coretuff.dashboard.auth.JwtProvider;
import org.veldenex.coretuff.dashboard.settings.SettingChangeListener;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;

import robaho.net.httpserver.websockets.CloseCode;
import robaho.net.httpserver.websockets.WebSocket;
import robaho.net.httpserver.websockets.WebSocketFrame;
import robaho.net.httpserver.websockets.WebSocketHandler;

/**
 * The dashboard's WebSocket at /ws. Clients must present a dashboard token (Bearer header or the
 * token query parameter); each setting change in the registry is pushed to every open client as
 * JSON. The heartbeat pings the clients and drops those that did not answer the previous ping.
 */
public final class WebSocketManager extends WebSocketHandler {
    private static final Gson GSON = new Gson();
    private static final long HEARTBEAT_SECONDS = 30;

    private final JwtProvider jwtProvider;
    private final SettingsRegistry settingsRegistry;
    /**
     * Concurrent because the heartbeat thread, the registry's change callbacks and the socket open
     * and close callbacks all touch it, and removal while another thread iterates is allowed.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Kept in one field so removeListener in stop receives the same instance that was added; a
     * fresh method reference would be a different object.
     */
    private final SettingChangeListener listener = this::broadcastChange;
    private ScheduledExecutorService heartbeat;

    /**
     * The config holds nothing the socket needs.
     */
    public WebSocketManager(JwtProvider jwtProvider, DashboardConfig config, SettingsRegistry settingsRegistry) {
        this.jwtProvider = jwtProvider;
        this.settingsRegistry = settingsRegistry;
        // Subscribed at once, so changes are broadcast even before startHeartbeat, just to no
        // sessions yet.
        settingsRegistry.addListener(listener);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        // A missing, wrongly signed or expired token is refused with 401 and no body, before any
        // upgrade.
        if (token == null || jwtProvider.verify(token) == null) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // Only requests with a valid token reach the library's upgrade handling.
        super.handle(exchange);
    }

    @Override
    protected WebSocket openWebSocket(HttpExchange exchange) {
        return new Session(exchange);
    }

    public void startHeartbeat() {
        heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "CoreTuff-Dashboard-Heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // The first check runs 30 seconds after start. alive is cleared before each ping and only
        // onPong sets it again, so a client that misses one round is dropped on the next tick,
        // between 30 and 60 seconds after its last pong.
        heartbeat.scheduleAtFixedRate(() -> {
            for (Session session : sessions) {
                if (!session.alive || !session.isOpen()) {
                    drop(session);
                    continue;
                }
                session.alive = false;
                try {
                    session.ping(new byte[0]);
                } catch (IOException e) {
                    drop(session);
                }
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        // shutdownNow stops further ticks before the sessions are closed below.
        if (heartbeat != null) heartbeat.shutdownNow();
        settingsRegistry.removeListener(listener);
        for (Session session : sessions) {
            drop(session);
        }
    }

    private void broadcastChange(String module, String key, Object oldValue, Object newValue, String setBy) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "setting_changed");
        message.put("module", module);
        message.put("key", key);
        message.put("oldValue", oldValue);
        message.put("newValue", newValue);
        message.put("setBy", setBy);
        // Serialised once for all sessions. Gson leaves out null map values by default, so a null
        // oldValue or newValue is absent from the JSON.
        String json = GSON.toJson(message);
        for (Session session : sessions) {
            try {
                session.send(json);
            } catch (IOException e) {
                // A session whose send fails is dropped at once; removing it from the concurrent
                // set mid-iteration is allowed.
                drop(session);
            }
        }
    }

    private void drop(Session session) {
        sessions.remove(session);
        try {
            // Close errors are ignored because the session is already out of the set.
            session.close(CloseCode.GoingAway, "", false);
        } catch (IOException ignored) {}
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The header takes priority; without a Bearer prefix the ?token= query value is used as
        // is, so ?a=1&token=abc gives abc.
        if (header != null && header.startsWith("Bearer ")) return header.substring(7).trim();
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("token=")) return pair.substring(6);
        }
        return null;
    }

    private final class Session extends WebSocket {
        /**
         * Starts true so a new session survives the first heartbeat tick, before any ping was
         * sent.
         */
        private volatile boolean alive = true;

        private Session(HttpExchange exchange) {
            super(exchange);
        }

        /**
         * Added only once open: a push before the handshake's answer would break it.
         */
        @Override
        protected void onOpen() {
            sessions.add(this);
        }

        @Override
        protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
            sessions.remove(this);
        }

        /**
         * Client messages are ignored; the socket only pushes.
         */
        @Override
        protected void onMessage(WebSocketFrame frame) {
        }

        @Override
        protected void onPong(WebSocketFrame frame) {
            alive = true;
        }
    }
}
