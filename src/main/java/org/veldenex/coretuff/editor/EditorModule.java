/*
 * Keeps a WebSocket link from the plugin to the editor backend and routes its messages to
 * EditorEndpoints. start opens the connection, and each successful connect sends a register
 * message. Failed connects, errors and abnormal closes retry through a single-thread scheduler
 * with a doubling delay. The listener assembles text frames into whole messages and dispatches
 * "apply" and "cancel". It sends each reply back tagged with the request's session id. stop
 * cancels retries and closes the socket.
 */
package org.veldenex.coretuff.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.dashboard.settings.SettingsRegistry;
import org.veldenex.coretuff.database.config.ConfigurationService;

public final class EditorModule {
    private static final Logger LOG = Logger.getLogger(EditorModule.class.getName());

    private final CoreTuff plugin;
    private final EditorConfig config;
    private final EditorEndpoints endpoints;

    private HttpClient httpClient;
    private WebSocket webSocket;
    private boolean running;
    private ScheduledExecutorService reconnectExecutor;

    /**
     * Seconds to wait before the next reconnect attempt; reset to 2 after every successful
     * connect.
     */
    private int reconnectDelay = 2;

    public EditorModule(CoreTuff plugin) {
        this.plugin = plugin;
        this.config = new EditorConfig();
        this.config.setDevMode(plugin.isDevMode());
        this.endpoints = new EditorEndpoints(this);
        // The service is attached only when the plugin has one.
        ConfigurationService cs = plugin.getConfigurationService();
        if (cs != null) {
            this.config.setConfigurationService(cs);
        }
    }

    public EditorConfig getConfig() {
        return config;
    }

    public synchronized void start() {
        // A non-null executor means an earlier start is still trying to connect, so this blocks a
        // second start even before running becomes true.
        if (running || reconnectExecutor != null) {
            LOG.info("Editor module already running.");
            return;
        }
        if (!config.isEnabled()) {
            LOG.info("Editor module is disabled in config.");
            return;
        }

        // Both are created fresh on each start because stop discards the executor.
        httpClient = HttpClient.newHttpClient();
        reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
        connect();
    }

    private void connect() {
        String backendUrl = config.getBackendUrl();
        String wsUrl = backendUrl
                .replace("http://", "ws://")
                .replace("https://", "wss://") + "/ws";

        LOG.info("Connecting to editor backend WebSocket: " + wsUrl);

        httpClient.newWebSocketBuilder()
                .buildAsync(URI.create(wsUrl), new WebSocketListener())
                .thenAccept(ws -> {
                    webSocket = ws;
                    running = true;
                    reconnectDelay = 2;
                    LOG.info("Connected to editor backend");

                    // A register message is the first one sent on every new connection. It
                    // identifies the server by the id from EditorConfig.
                    JsonObject register = new JsonObject();
                    register.addProperty("type", "register");
                    register.addProperty("server_id", config.getServerId());
                    register.addProperty("server_name", plugin.getServer().getName());
                    register.addProperty("plugin_version", plugin.getPluginMeta().getVersion());
                    ws.sendText(register.toString(), true);
                })
                .exceptionally(ex -> {
                    LOG.warning("Failed to connect to editor backend: " + ex.getMessage());
                    scheduleReconnect();
                    return null;
                });
    }

    private void scheduleReconnect() {
        // After stop has nulled or shut down the executor, late failures schedule nothing.
        if (reconnectExecutor == null || reconnectExecutor.isShutdown()) return;

        LOG.info("Reconnecting in " + reconnectDelay + "s...");
        reconnectExecutor.schedule(this::connect,
                reconnectDelay, TimeUnit.SECONDS);
        // Each attempt uses the current delay and then doubles it, capped at 60, giving waits of
        // 2, 4, 8, 16, 32, 60, 60 seconds and so on.
        reconnectDelay = Math.min(reconnectDelay * 2, 60);
    }

    public synchronized void stop() {
        // Returns early when nothing was ever started.
        if (!running && webSocket == null && reconnectExecutor == null) return;
        running = false;

        if (reconnectExecutor != null) {
            // shutdownNow drops any pending reconnect, and nulling the field lets start run again.
            reconnectExecutor.shutdownNow();
            reconnectExecutor = null;
        }

        if (webSocket != null) {
            // Any scheduleReconnect call after this finds the executor gone and does nothing.
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
            webSocket = null;
        }

        LOG.info("Editor module stopped.");
    }

    public boolean isRunning() {
        return running;
    }

    public CoreTuff getPlugin() {
        return plugin;
    }

    public SettingsRegistry getSettingsRegistry() {
        return plugin.getSettingsRegistry();
    }

    public void sendMessage(JsonObject message) {
        // Messages are dropped without notice while disconnected.
        if (webSocket != null && running) {
            webSocket.sendText(message.toString(), true);
        }
    }

    private class WebSocketListener implements WebSocket.Listener {
        /**
         * Holds partial frames until one arrives with last set. Each connect builds a new
         * listener, so the buffer is never shared between connections.
         */
        private final StringBuilder messageBuffer = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            messageBuffer.append(data);
            if (last) {
                String raw = messageBuffer.toString();
                messageBuffer.setLength(0);
                try {
                    handleMessage(raw);
                } catch (Exception e) {
                    LOG.warning("Error handling WebSocket message: " + e.getMessage());
                }
            }
            // The default onText requests the next message; without that call no further frames
            // would be delivered.
            return WebSocket.Listener.super.onText(ws, data, last);
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            LOG.warning("WebSocket error: " + error.getMessage());
            // The socket is aborted and the shared state cleared before a retry is scheduled.
            ws.abort();
            running = false;
            webSocket = null;
            scheduleReconnect();
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            LOG.info("WebSocket closed: " + statusCode + " " + reason);
            running = false;
            webSocket = null;
            // Only a normal closure ends without a retry; every other code reconnects.
            if (statusCode != WebSocket.NORMAL_CLOSURE) {
                scheduleReconnect();
            }
            return WebSocket.Listener.super.onClose(ws, statusCode, reason);
        }

        private void handleMessage(String raw) {
            // Messages with no type or another type get no reply. A missing session_id is echoed
            // back as the empty string.
            JsonObject msg = JsonParser.parseString(raw).getAsJsonObject();
            String type = msg.has("type") ? msg.get("type").getAsString() : null;

            if ("apply".equals(type)) {
                JsonObject result = endpoints.handleApply(msg);
                result.addProperty("type", "apply_result");
                result.addProperty("session_id", msg.has("session_id")
                        ? msg.get("session_id").getAsString() : "");
                sendMessage(result);
            } else if ("cancel".equals(type)) {
                JsonObject result = endpoints.handleCancel();
                result.addProperty("type", "cancel_ack");
                result.addProperty("session_id", msg.has("session_id")
                        ? msg.get("session_id").getAsString() : "");
                sendMessage(result);
            }
        }
    }
}
