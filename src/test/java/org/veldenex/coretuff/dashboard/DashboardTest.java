package org.veldenex.coretuff.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.veldenex.coretuff.TestServer;
import org.veldenex.coretuff.dashboard.auth.JwtProvider;

/** The dashboard the plug-in serves on the stand-in server, over real HTTP and WebSocket. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DashboardTest {
    /**
     * Pinned to HTTP/1.1 because the JDK client defaults to HTTP/2 and would otherwise ask the
     * server to upgrade on these plain-http connections; the same client also opens the WebSocket
     * connections.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private TestServer ts;
    private int port;
    /**
     * Bearer token from the pairing in start. Every test reuses it, including after a restart.
     */
    private String token;

    @BeforeAll
    void start() throws Exception {
        // Chosen before the first start so that the port setting below can name it.
        port = TestServer.freePort();
        ts = TestServer.start(Files.createTempDirectory(Path.of("").toAbsolutePath(), "dashboard"));
        // The plug-in is already running, so these three values go through its
        // ConfigurationService and not straight into the H2 file.
        ts.set("dashboard", "dashboard.enabled", "true")
                .set("dashboard", "dashboard.bind-address", "127.0.0.1")
                .set("dashboard", "dashboard.port", String.valueOf(port));
        // Boots the plug-in again, now with the dashboard enabled on the chosen port.
        ts.restart();
        // Trades the console's pair code for the token that the whole class uses.
        token = json(send("POST", "/api/v1/pair/exchange", null, "{\"code\":\"" + consoleCode() + "\"}"))
                .get("token").getAsString();
    }

    @AfterAll
    void stop() throws Exception {
        ts.close();
    }

    @Test
    void pairCodeGivesOneToken() throws Exception {
        String body = "{\"code\":\"" + consoleCode() + "\"}";
        // The same body is sent twice: the first exchange must give a working token and the second
        // must be refused, so a code pairs only once.
        HttpResponse<String> first = send("POST", "/api/v1/pair/exchange", null, body);
        assertEquals(200, first.statusCode());
        String paired = json(first).get("token").getAsString();
        assertEquals(200, send("GET", "/api/v1/modules", paired, null).statusCode());

        HttpResponse<String> second = send("POST", "/api/v1/pair/exchange", null, body);
        assertEquals(401, second.statusCode());
        assertEquals("Invalid or expired pair code", json(second).get("error").getAsString());

        // A valid token with a body that is not JSON gives 400, not 401, so the body is parsed
        // only after the token is accepted.
        assertEquals(400, send("POST", "/api/v1/pair/code", token, "not json").statusCode());
    }

    /** Sixty requests a minute from one address, whatever X-Forwarded-For says. */
    @Test
    void forwardedForDoesNotEscapeTheRateLimit() throws Exception {
        try {
            HttpResponse<String> last = null;
            // Up to 61 requests, i from 0 to 60, each with a different forwarded address. The loop
            // stops at the first reply that is not 200. With a fresh window, the sixty allowed
            // requests are i = 0 to 59 and i = 60 is refused. Requests made earlier in the window
            // bring the refusal sooner, and only that last reply is checked.
            for (int i = 0; i <= 60 && (last == null || last.statusCode() == 200); i++) {
                last = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/modules"))
                        .header("Authorization", "Bearer " + token).header("X-Forwarded-For", "client-" + i).build(),
                        HttpResponse.BodyHandlers.ofString());
            }
            // The rate limit answers with 401 and an error starting "Rate limit exceeded", not
            // with a separate status.
            assertEquals(401, last.statusCode());
            assertTrue(json(last).get("error").getAsString().startsWith("Rate limit exceeded"), last.body());
        } finally {
            // A new rate-limit window for the other tests
            ts.restart();
        }
    }

    @Test
    void requestsWithoutValidTokenAreRefused() throws Exception {
        HttpResponse<String> none = send("GET", "/api/v1/settings", null, null);
        assertEquals(401, none.statusCode());
        assertEquals("Missing or invalid Authorization header", json(none).get("error").getAsString());

        // Signed with a different secret, so the server must reject the signature.
        String forged = new JwtProvider("another-secret").generateToken("uuid", "server", 1);
        // Signed by the running module's own provider, which is reachable because the server runs
        // in this JVM, so only the -1 argument sets it apart from the token made with 1. It must
        // still be refused.
        String expired = DashboardModule.getInstance().getJwtProvider().generateToken("uuid", "server", -1);
        for (String bad : new String[] {forged, expired, "not.a.jwt"}) {
            HttpResponse<String> refused = send("GET", "/api/v1/settings", bad, null);
            assertEquals(401, refused.statusCode(), bad);
            assertEquals("Invalid or expired JWT token", json(refused).get("error").getAsString());
        }
        // The health route answers without a token, unlike the settings route above.
        assertEquals(200, send("GET", "/api/v1/health", null, null).statusCode());

        // With no Authorization header the handshake fails. join wraps the failure in a
        // CompletionException whose cause is the handshake exception carrying the server's 401
        // reply.
        CompletionException noToken = assertThrows(CompletionException.class,
                () -> HTTP.newWebSocketBuilder().buildAsync(wsUri(), new WebSocket.Listener() {}).join());
        assertEquals(401, assertInstanceOf(WebSocketHandshakeException.class, noToken.getCause())
                .getResponse().statusCode());
    }

    /** A PATCH is validated, stored, pushed to WebSocket clients and kept across a restart, with the token. */
    @Test
    void patchedSettingIsStoredPushedAndKept() throws Exception {
        // Collects every text message the server pushes, so the PATCH below can be matched to its
        // push.
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        // Completed with the close code when the server ends the socket, or with -1 on an error.
        // It lets the test wait for the restart to drop the connection.
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        HTTP.newWebSocketBuilder().header("Authorization", "Bearer " + token).buildAsync(wsUri(), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                pushed.add(data.toString());
                // The JDK client delivers one more message per request, so without this call only
                // the first push would reach onText.
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                closed.complete(code);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                closed.complete(-1);
            }
        }).join();

        assertTrue(json(send("GET", "/api/v1/schema", token, null)).getAsJsonArray("economy").size() > 0);
        // Before the PATCH the settings route reports 2 for decimal places.
        assertEquals(2, economy().get("currency.decimal-places").getAsInt());

        // Two keys in one PATCH: decimal-places 3 is accepted and interval-hours 0 is refused. The
        // results are read in the order the keys appear in the body.
        JsonObject results = json(send("PATCH", "/api/v1/settings", token,
                "{\"economy\":{\"currency.decimal-places\":3,\"interest.interval-hours\":0}}"));
        JsonObject valid = results.getAsJsonArray("results").get(0).getAsJsonObject();
        JsonObject invalid = results.getAsJsonArray("results").get(1).getAsJsonObject();
        assertTrue(valid.get("success").getAsBoolean());
        assertFalse(invalid.get("success").getAsBoolean());
        assertEquals("Value validation failed", invalid.get("error").getAsString());
        // The refused value leaves no stored entry at all, while the settings route still reports
        // 24 for that key.
        assertNull(ts.plugin.getConfigurationService().get("economy", "interest.interval-hours"));
        assertEquals(24, economy().get("interest.interval-hours").getAsInt());

        assertEquals(3, ts.plugin.getConfigurationService().getInt("economy", "currency.decimal-places", 2));
        // The service stores the text "3", but the settings route and the push must give it as a
        // JSON number. JsonElement.toString gives 3 for a number and "3" with quotes for a string,
        // so these checks tell the two apart.
        assertEquals("3", ts.plugin.getConfigurationService().get("economy", "currency.decimal-places"));
        assertEquals("3", economy().get("currency.decimal-places").toString());
        // Waits up to ten seconds for the push. poll gives null if nothing arrives, and the test
        // fails here.
        JsonObject push = JsonParser.parseString(pushed.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
        assertEquals("currency.decimal-places", push.get("key").getAsString());
        assertEquals("3", push.get("newValue").toString());

        ts.restart();
        // The restart stops the server and ends the socket. get throws if no close or error comes
        // within ten seconds.
        closed.get(10, TimeUnit.SECONDS);
        // The value read after the restart is still 3, fetched with the token paired before it.
        assertEquals(3, economy().get("currency.decimal-places").getAsInt());
        assertEquals(3, ts.plugin.getConfigurationService().getInt("economy", "currency.decimal-places", 2));
    }

    @Test
    void consoleRunsCommandsAndShowsLogs() throws Exception {
        // nanoTime makes the marker unique, so the search below must match exactly this one log
        // line.
        String marker = "dashboard test line " + System.nanoTime();
        ts.plugin.getLogger().info(marker);
        // URL-encoded because the marker contains spaces.
        JsonObject logs = json(send("GET", "/api/v1/console/logs?search="
                + URLEncoder.encode(marker, StandardCharsets.UTF_8), token, null));
        assertEquals(1, logs.get("count").getAsInt());
        // Entries carry text before the message, so the check only needs the entry to end with the
        // marker.
        assertTrue(logs.getAsJsonArray("entries").get(0).getAsString().endsWith(marker));

        // Compared with the count taken just before, since pairings made earlier in the class may
        // still be counted.
        int before = DashboardModule.getInstance().getPairingService().getActiveSessionCount();
        JsonObject run = json(send("POST", "/api/v1/console/execute", token, "{\"command\":\"coretuff pair\"}"));
        assertTrue(run.get("success").getAsBoolean());
        assertEquals(before + 1, DashboardModule.getInstance().getPairingService().getActiveSessionCount());
    }

    @Test
    void systemRoutesReportThePluginAndTheServer() throws Exception {
        JsonObject version = json(send("GET", "/api/v1/version", token, null));
        assertEquals("CoreTuff", version.get("name").getAsString());
        assertEquals(ts.plugin.getDescription().getVersion(), version.get("version").getAsString());
        assertEquals("stable", version.get("channel").getAsString());

        JsonObject metrics = json(send("GET", "/api/v1/metrics", token, null));
        // Three TPS values, each greater than 0 and at most 20.
        assertEquals(3, metrics.getAsJsonArray("tps").size());
        metrics.getAsJsonArray("tps").forEach(tps -> assertTrue(tps.getAsDouble() > 0 && tps.getAsDouble() <= 20));
        assertEquals(ts.server.getMaxPlayers(), metrics.getAsJsonObject("players").get("max").getAsInt());

        JsonObject server = json(send("GET", "/api/v1/server", token, null));
        assertEquals(ts.server.getMinecraftVersion(), server.get("minecraftVersion").getAsString());
        assertEquals(ts.server.getMaxPlayers(), server.get("maxPlayers").getAsInt());
    }

    private String consoleCode() throws Exception {
        // TestServer.command waits up to 1200 times 100 ms, that is 120 seconds, for a reply, and
        // get(0) throws if none came. The code is the text after the last space. A reply with no
        // space gives lastIndexOf -1, so the whole reply is returned.
        String reply = ts.command("coretuff pair").get(0);
        return reply.substring(reply.lastIndexOf(' ') + 1);
    }

    private JsonObject economy() throws Exception {
        HttpResponse<String> settings = send("GET", "/api/v1/settings", token, null);
        // The body becomes the failure message, so a refused request shows the server's error.
        assertEquals(200, settings.statusCode(), settings.body());
        return json(settings).getAsJsonObject("economy");
    }

    private URI wsUri() {
        // The WebSocket is served on the same port as the HTTP routes.
        return URI.create("ws://127.0.0.1:" + port + "/ws");
    }

    private HttpResponse<String> send(String method, String path, String bearer, String body) throws Exception {
        // method() accepts any verb, so PATCH goes through the same path as GET and POST. A null
        // body becomes an empty one.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null bearer sends the request with no Authorization header, which the refusal tests
        // rely on.
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        // Gson throws here if the body is not a JSON object, so every route used with this must
        // answer with one.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
