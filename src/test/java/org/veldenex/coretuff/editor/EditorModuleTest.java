/*
 * Checks the plug-in's link to the editor backend against a local backend on a free port. The
 * first test checks that the plug-in registers again with the same server id after the backend
 * restarts, and answers apply and cancel messages. The second test checks that stopping the server
 * ends the retries.
 */
package org.veldenex.coretuff.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veldenex.coretuff.TestServer;
import standin.EditorBackendStandIn;

class EditorModuleTest {
    @TempDir
    Path dir;

    @Test
    void registersAgainAfterTheBackendRestartsAndAppliesAndCancels() throws Exception {
        int port = TestServer.freePort();
        // Messages the plug-in sends to this backend are queued in received(), which next reads.
        EditorBackendStandIn backend = EditorBackendStandIn.start(port);
        try (TestServer ts = TestServer.start(dir)) {
            // TestServer.start switched the editor off. These values turn it on and point it at
            // the local backend, and the restart applies them.
            ts.set("editor", "editor.enabled", "true").set("editor", "editor.backend-url", "http://127.0.0.1:" + port).restart();
            JsonObject register = next(backend);
            assertEquals("register", register.get("type").getAsString());
            // UUID.fromString throws unless the id is a valid UUID.
            String serverId = UUID.fromString(register.get("server_id").getAsString()).toString();

            // Restarted while the plug-in handles no message: a close that comes in during onText is
            // never reported by the JDK's WebSocket client.
            backend.stop();
            backend = EditorBackendStandIn.start(port);
            // The same id is expected from the new backend, so the id is kept across reconnects.
            assertEquals(serverId, next(backend).get("server_id").getAsString());

            // One known setting is replaced and one unknown path is replaced. A remove is also
            // sent, and only the first operation must succeed.
            backend.send("{\"type\":\"apply\",\"session_id\":\"s1\",\"patch\":["
                    + "{\"op\":\"replace\",\"path\":\"/teleport/Teleportation.tpCooldown\",\"value\":3},"
                    + "{\"op\":\"replace\",\"path\":\"/teleport/no-such-setting\",\"value\":1},"
                    + "{\"op\":\"remove\",\"path\":\"/teleport/Teleportation.tpExpire\"}]}");
            JsonObject result = next(backend);
            // Some operations succeeded and some failed, so the status is partial, and the session
            // id is echoed back.
            assertEquals(List.of("apply_result", "partial", "s1"), List.of(result.get("type").getAsString(),
                    result.get("status").getAsString(), result.get("session_id").getAsString()));
            assertEquals(List.of(true, false, false), result.getAsJsonArray("results").asList().stream()
                    .map(JsonElement::getAsJsonObject).map(r -> r.get("success").getAsBoolean()).toList());
            // A default of -1 means the test fails if the value was not stored.
            assertEquals(3, ts.plugin.getConfigurationService().getInt("teleport", "Teleportation.tpCooldown", -1));

            backend.send("{\"type\":\"cancel\",\"session_id\":\"s1\"}");
            assertEquals("cancel_ack", next(backend).get("type").getAsString());
        } finally {
            // backend was reassigned, so this stops the second backend. The first was stopped
            // before it.
            backend.stop();
        }
    }

    @Test
    void stopEndsTheReconnectAttempts() throws Exception {
        int port = TestServer.freePort();
        try (TestServer ts = TestServer.start(dir)) {
            // Nothing listens yet: the first attempt fails and a reconnect is pending when the server stops.
            ts.set("editor", "editor.enabled", "true").set("editor", "editor.backend-url", "http://127.0.0.1:" + port).restart();
        }
        EditorBackendStandIn backend = EditorBackendStandIn.start(port);
        try {
            // The server has already closed, so no message may reach the backend within five
            // seconds.
            assertNull(backend.received().poll(5, TimeUnit.SECONDS));
        } finally {
            backend.stop();
        }
    }

    private static JsonObject next(EditorBackendStandIn backend) throws InterruptedException {
        // Waits up to thirty seconds. A null result fails the test with the given message.
        String message = backend.received().poll(30, TimeUnit.SECONDS);
        assertNotNull(message, "no message from the plug-in");
        return JsonParser.parseString(message).getAsJsonObject();
    }
}
