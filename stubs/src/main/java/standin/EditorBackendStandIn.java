// A stand-in for the editor's website backend, not the real one: a WebSocket server at /ws.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import robaho.net.httpserver.DefaultHttpServerProvider;
import robaho.net.httpserver.websockets.CloseCode;
import robaho.net.httpserver.websockets.OpCode;
import robaho.net.httpserver.websockets.WebSocket;
import robaho.net.httpserver.websockets.WebSocketFrame;
import robaho.net.httpserver.websockets.WebSocketHandler;

/**
 * Listens on 127.0.0.1 at the given port, path /ws; prints each text message it receives and keeps
 * it in received(); send(text) goes to the last client that connected.
 */
public final class EditorBackendStandIn {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private volatile WebSocket client;

    private EditorBackendStandIn(int port) throws IOException {
        server = new DefaultHttpServerProvider().createHttpServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws", new WebSocketHandler() {
            @Override
            protected WebSocket openWebSocket(HttpExchange exchange) {
                return new WebSocket(exchange) {
                    @Override
                    protected void onOpen() {
                        client = this;
                        System.out.println("Client connected");
                    }

                    @Override
                    protected void onMessage(WebSocketFrame frame) {
                        if (frame.getOpCode() == OpCode.Text) {
                            System.out.println(frame.getTextPayload());
                            received.add(frame.getTextPayload());
                        }
                    }

                    @Override
                    protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
                        System.out.println("Client disconnected: " + code + " " + reason);
                    }

                    @Override
                    protected void onPong(WebSocketFrame frame) {
                    }
                };
            }
        });
        server.start();
    }

    public static EditorBackendStandIn start(int port) throws IOException {
        return new EditorBackendStandIn(port);
    }

    /** The text messages received so far, oldest first. */
    public BlockingQueue<String> received() {
        return received;
    }

    public void send(String text) throws IOException {
        if (client == null) {
            throw new IOException("No client connected");
        }
        client.send(text);
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: EditorBackendStandIn port. Each line typed is sent to the connected client. */
    public static void main(String[] args) throws IOException {
        EditorBackendStandIn backend = start(Integer.parseInt(args[0]));
        System.out.println("Editor backend stand-in on ws://127.0.0.1:" + args[0] + "/ws");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                backend.send(line);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        backend.stop();
    }
}
