/*
 * Stand-in for the SDK's server (an ad service that cannot be had here), on 127.0.0.1 only:
 * - HTTP: the files of a folder (config scopes, assets, pages), and the brain script
 *   (/brain.js, the event_handler_js asset) unless the folder has its own. A "Range: bytes=N-"
 *   request gets the file from N on (206), so downloads resume. In text files "@HTTP@" and "@UDP@"
 *   stand for this server's "127.0.0.1:port" of HTTP and of the UDP beacon. A path under /ack
 *   answers "1", one under /track answers 204; every request is remembered.
 * - Message store (GET /?app_id&sid&last_id&ts[&signal_message_id][&ack]) and UDP beacon, as the
 *   SDK's messaging package speaks them. Messages are queued with queueMessage.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer implements Closeable {
    private static final String LOOPBACK = "127.0.0.1";
    private static final String BRAIN_PATH = "/brain.js";

    private final File root;
    private final HttpServer http;
    private final DatagramSocket beacon;
    private final List<String> requests = new ArrayList<String>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private long lastMessageId = 0;

    private StandInServer(File root, int httpPort) throws IOException {
        this.root = root;
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 16);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        beacon = new DatagramSocket(0, loopback);
    }

    /** Serves the folder on 127.0.0.1, on httpPort (0 picks a free one), and starts the beacon. */
    public static StandInServer start(File root, int httpPort) throws IOException {
        final StandInServer server = new StandInServer(root, httpPort);
        server.http.start();
        Thread beaconThread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.runBeacon();
            }
        }, "stand-in beacon");
        beaconThread.setDaemon(true);
        beaconThread.start();
        return server;
    }

    public String getHttpHost() {
        return LOOPBACK + ":" + http.getAddress().getPort();
    }

    public String getBeaconHost() {
        return LOOPBACK + ":" + beacon.getLocalPort();
    }

    /** Queues a message for the app; the beacon then tells the SDK that it waits. */
    public synchronized long queueMessage(String type, JSONObject body, boolean shouldAck) throws JSONException {
        long id = ++lastMessageId;
        JSONObject data = new JSONObject().put("header", new JSONObject().put("type", type));
        if (body != null) {
            data.put("body", body);
        }
        messages.add(new JSONObject().put("id", id).put("should_ack", shouldAck).put("data", data));
        return id;
    }

    /** The messages not yet acked. */
    public synchronized int getQueuedMessageCount() {
        return messages.size();
    }

    /** Every request so far, as path and query, in arrival order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** Waits until a request whose path and query start with prefix has come, and returns it. */
    public synchronized String awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String request : requests) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        beacon.close();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(query == null ? path : path + "?" + query);
            notifyAll();
        }
        if (path.equals("/") && query != null && query.contains("app_id=")) {
            respond(exchange, 200, messageStore(parseQuery(query)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/ack")) {
            respond(exchange, 200, "1".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/track")) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            File file = new File(root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
                byte[] content = withPorts(Files.readAllBytes(file.toPath()), file.getName());
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.matches("bytes=\\d+-")) {
                    int from = Math.min(content.length, Integer.parseInt(range.substring(6, range.length() - 1)));
                    exchange.getResponseHeaders().add("Content-Range",
                            "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
                    respond(exchange, 206, Arrays.copyOfRange(content, from, content.length));
                } else {
                    respond(exchange, 200, content);
                }
            } else if (path.equals(BRAIN_PATH)) {
                respond(exchange, 200, readBrain());
            } else {
                respond(exchange, 404, new byte[0]);
            }
        }
    }

    private static byte[] readBrain() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/server/brain.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private byte[] withPorts(byte[] content, String name) {
        if (!(name.endsWith(".json") || name.endsWith(".js") || name.endsWith(".html"))) {
            return content;
        }
        return new String(content, StandardCharsets.UTF_8)
                .replace("@HTTP@", getHttpHost())
                .replace("@UDP@", getBeaconHost())
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Drops the acked messages and answers the ones after last_id, then the last_id marker. */
    private synchronized String messageStore(Map<String, String> params) {
        try {
            if (params.containsKey("ack")) {
                List<String> acked = Arrays.asList(params.get("ack").split("-"));
                for (Iterator<JSONObject> it = messages.iterator(); it.hasNext(); ) {
                    if (acked.contains(String.valueOf(it.next().getLong("id")))) {
                        it.remove();
                    }
                }
            }
            long lastId = Long.parseLong(params.get("last_id"));
            JSONArray answer = new JSONArray();
            for (JSONObject message : messages) {
                if (message.getLong("id") > lastId) {
                    answer.put(message);
                }
            }
            answer.put(new JSONObject().put("last_id", lastMessageId));
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers each ping with the newest waiting message, or with the last message id. */
    private void runBeacon() {
        byte[] buffer = new byte[1024];
        while (!beacon.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                beacon.receive(packet);
                JSONObject ping = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String reply = beaconReply(ping.getLong("last_id")).toString();
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                beacon.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // a bad ping gets no answer
            } catch (JSONException e) {
                // a bad ping gets no answer
            }
        }
    }

    private synchronized JSONObject beaconReply(long lastId) throws JSONException {
        long newest = -1;
        for (JSONObject message : messages) {
            newest = Math.max(newest, message.getLong("id"));
        }
        if (newest > lastId) {
            return new JSONObject().put("s", "m").put("message_id", newest);
        }
        return new JSONObject().put("last_id", lastMessageId);
    }
}
