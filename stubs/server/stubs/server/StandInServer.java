// Stand-in for the app's server (REST under /bestbefore/v1/, WebSocket at /bestbefore/v1/ws), for tests and local runs; not the real server.
// Built on org.nanohttpd:nanohttpd-websocket:2.3.1 and com.google.code.gson:gson:2.8.9.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoWSD;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class StandInServer extends NanoWSD {
    private static final String BASE = "/bestbefore/v1/";
    private static final String WS_PATH = BASE + "ws";
    private static final String JSON = "application/json; charset=utf-8";

    private final int port;
    /** Barcodes by code, each kept as the JSON object that was posted. */
    private final Map<String, JsonObject> barcodes = new ConcurrentHashMap<>();
    /** Open WebSocket connections by their 6-digit id. */
    private final Map<String, Conn> connections = new ConcurrentHashMap<>();
    /** Transfer pairs, both ways: sender id -> receiver id and receiver id -> sender id. */
    private final Map<String, String> pairs = new ConcurrentHashMap<>();

    public StandInServer(int port) {
        super("127.0.0.1", port);
        this.port = port;
    }

    /** Starts serving on a daemon thread, with no socket read timeout (WebSockets stay open). */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    @Override
    public void stop() {
        // NanoHTTPD's stop only closes the server socket and open connections; this one also
        // forgets WebSocket ids and pairs, while stored barcodes survive a stop and restart.
        super.stop();
        connections.clear();
        pairs.clear();
    }

    public int getPort() {
        return port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StandInServer server = new StandInServer(port);
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    // ---------- REST ----------

    @Override
    protected boolean isWebsocketRequested(IHTTPSession session) {
        // NanoWSD on its own treats any request with WebSocket upgrade headers as a handshake;
        // here only WS_PATH is treated that way, and an upgrade on any other path goes to
        // serveHttp.
        return WS_PATH.equals(session.getUri()) && super.isWebsocketRequested(session);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        // NanoHTTPD by default gzips text and JSON responses when the client accepts gzip; this
        // server never compresses.
        return false;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if ((BASE + "barcode").equals(uri)) {
                if (session.getMethod() == Method.GET) {
                    List<String> codes = session.getParameters().get("barcode");
                    JsonObject found = codes == null || codes.isEmpty() ? null : barcodes.get(codes.get(0));
                    return found == null ? json(Response.Status.NOT_FOUND, error("not_found"))
                            : json(Response.Status.OK, found);
                }
                if (session.getMethod() == Method.POST) {
                    return json(Response.Status.OK, storeBarcodes(readBody(session)));
                }
            }
            return json(Response.Status.NOT_FOUND, error("not_found"));
        } catch (RuntimeException | IOException e) {
            return json(Response.Status.BAD_REQUEST, error("bad_request"));
        }
    }

    /** Stores each posted barcode and answers the products they make up, grouped by name. */
    private JsonArray storeBarcodes(String body) {
        JsonArray list = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("barcodeList");
        Map<String, JsonArray> codesByName = new LinkedHashMap<>();
        for (JsonElement e : list) {
            JsonObject barcode = e.getAsJsonObject();
            String code = barcode.get("code").getAsString();
            barcodes.put(code, barcode);
            JsonElement nameEl = barcode.get("name");
            String name = nameEl == null || nameEl.isJsonNull() ? "" : nameEl.getAsString();
            JsonObject codeObj = new JsonObject();
            codeObj.addProperty("code", code);
            codesByName.computeIfAbsent(name, n -> new JsonArray()).add(codeObj);
        }
        JsonArray products = new JsonArray();
        codesByName.forEach((name, codes) -> {
            JsonObject product = new JsonObject();
            product.addProperty("name", name);
            product.add("codes", codes);
            products.add(product);
        });
        return products;
    }

    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int n = length == null ? 0 : Integer.parseInt(length.trim());
        return new String(session.getInputStream().readNBytes(n), StandardCharsets.UTF_8);
    }

    private static Response json(Response.IStatus status, JsonElement body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(status, JSON, new ByteArrayInputStream(bytes), bytes.length);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    // ---------- WebSocket ----------

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Conn(handshake);
    }

    private static String message(String type, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("data", data);
        return o.toString();
    }

    private synchronized void pair(String sender, String receiver) {
        unpair(sender);
        unpair(receiver);
        pairs.put(sender, receiver);
        pairs.put(receiver, sender);
    }

    private synchronized void unpair(String id) {
        String other = pairs.remove(id);
        if (other != null) pairs.remove(other, id);
    }

    private Conn partnerOf(String id) {
        String other = pairs.get(id);
        return other == null ? null : connections.get(other);
    }

    /** One WebSocket connection; NanoWSD reads its frames on one thread, so they are handled in order. */
    private class Conn extends WebSocket {
        private String id;

        Conn(IHTTPSession handshake) {
            super(handshake);
        }

        // In NanoWSD 2.3.1 onOpen runs right after the handshake response has been written and
        // before frames are read, on the connection's own thread, so sending here is safe.
        @Override
        protected void onOpen() {
            do {
                id = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
            } while (connections.putIfAbsent(id, this) != null);
            sendText(message("GettingID", id));
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            if (id != null) {
                connections.remove(id, this);
                unpair(id);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            if (frame.getOpCode() == WebSocketFrame.OpCode.Binary) {
                Conn receiver = partnerOf(id);
                if (receiver != null) {
                    receiver.sendBinary(frame.getBinaryPayload());
                }
            } else if (frame.getOpCode() == WebSocketFrame.OpCode.Text) {
                onText(frame.getTextPayload());
            }
        }

        private void onText(String text) {
            String type;
            String data;
            try {
                JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                type = msg.get("type").getAsString();
                data = msg.has("data") && !msg.get("data").isJsonNull() ? msg.get("data").getAsString() : "";
            } catch (RuntimeException notOurMessage) {
                return; // not JSON of the form {"type": "...", "data": "..."}: ignored
            }
            switch (type) {
                case "receiver_id": {
                    String receiverId = receiverIdOf(data);
                    Conn receiver = receiverId == null ? null : connections.get(receiverId);
                    if (receiver == null || receiver == this) {
                        sendText(message("error", "receiver_not_found"));
                        return;
                    }
                    pair(id, receiverId);
                    sendText(message("receiver_found", receiverId));
                    receiver.sendText(message("requesting_send", data));
                    break;
                }
                case "answer_request": {
                    Conn sender = partnerOf(id);
                    if (sender == null) {
                        return;
                    }
                    if (Boolean.parseBoolean(data.trim())) {
                        sender.sendText(message("allow_transferring", ""));
                    } else {
                        unpair(id);
                        sender.sendText(message("receiver_deny_transfering", ""));
                    }
                    break;
                }
                case "sending_finished": {
                    Conn receiver = partnerOf(id);
                    if (receiver != null) {
                        receiver.sendText(text);
                        unpair(id);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private String receiverIdOf(String sendRequest) {
            try {
                return JsonParser.parseString(sendRequest).getAsJsonObject().get("receiverId").getAsString();
            } catch (RuntimeException malformed) {
                return null; // answered as an unknown receiver
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) { }

        @Override
        protected void onException(IOException exception) { }

        /** Sends are serialized per socket; a closed socket is ignored. */
        synchronized void sendText(String text) {
            try {
                send(text);
            } catch (IOException | RuntimeException ignored) {
                // peer gone: its onClose cleans up
            }
        }

        synchronized void sendBinary(byte[] bytes) {
            try {
                send(bytes);
            } catch (IOException | RuntimeException ignored) {
                // peer gone: its onClose cleans up
            }
        }
    }
}
