// Stand-in for the servers the code names, which can't be had here: the game, login and tracking servers
// (*.gameserver.example), the picture hosts (cdn.gameserver.example, cdn.wordgame.example, cdn.example,
// graph.facebook.com), the ad tracking sync (track.adsync.example, track.tracker.example) and the ad
// mediation's config, runtime and backend hosts (configs.example, cdn.example, runtime.example,
// *.company-games.example, company-web.example, *.ads-backend.example, *.service.example), the EvtaVio ad server
// (api.evtavio.example) and the UID2 operator (operator-integ.uid.example, prod.uid.example).
// One JDK HttpsServer on 127.0.0.1:443 (-Dstubserver.ip may name another loopback address); the build maps those names to it (-Djdk.net.hosts.file) and
// makes the key store that this server uses and the JVM trusts (-Djavax.net.ssl.trustStore); see pom.xml.
// GET serves what a run or a test put under host+path (404 otherwise); a form POST of
// data={"c":..,"a":..,"d":{..}} is answered {"s":true,"c":..,"a":..,"d":{..}}, d built from the request.
// The EvtaVio and UID2 calls are answered as evtavio() and uid2ClientGenerate() say.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /**
     * The running server and its state, kept in the system properties under this key as JDK types only, so
     * that copies of this class in other class loaders (Robolectric sandboxes) share one server per JVM.
     */
    private static final String STATE = "stubserver.state";
    private static final int PORT = 443;

    private StubServer() {
    }

    /** One request as it arrived. */
    public static final class Request {
        public final String host;
        public final String method;
        /** Path and query as sent. */
        public final String path;
        /** Header names in any case. */
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String host, String method, String path, Map<String, List<String>> headers, String body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** A field of a form-encoded body, decoded; null when absent. */
        public String form(String name) {
            return formField(body, name);
        }
    }

    /** Starts the server unless it already runs in this JVM. */
    public static void start() throws IOException {
        synchronized (System.getProperties()) {
            if (state() != null) return;
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.ip", "127.0.0.1"), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            // [received requests, records by controller]
            Object[] state = {Collections.synchronizedList(new ArrayList<Object[]>()), new ConcurrentHashMap<String, String>()};
            server.createContext("/", exchange -> handle(exchange, state));
            server.start();
            System.getProperties().put(STATE, state);
        }
    }

    /** Puts a file that GET https://host/path answers with. */
    public static void putFile(String host, String path, byte[] content) throws IOException {
        Path file = fileFor(host, path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** Puts the "d" object that the backend answers a "get" of controller with; a "delete" removes it. */
    @SuppressWarnings("unchecked")
    public static void putRecord(String controller, String d) {
        ((Map<String, String>) requireState()[1]).put(controller, d);
    }

    /** Every request received since the start, in order. */
    @SuppressWarnings("unchecked")
    public static List<Request> received() {
        List<Object[]> all = (List<Object[]>) requireState()[0];
        List<Request> out = new ArrayList<>();
        synchronized (all) {
            for (Object[] r : all) {
                out.add(new Request((String) r[0], (String) r[1], (String) r[2],
                        (Map<String, List<String>>) r[3], (String) r[4]));
            }
        }
        return out;
    }

    private static Object[] state() {
        return (Object[]) System.getProperties().get(STATE);
    }

    private static Object[] requireState() {
        Object[] state = state();
        if (state == null) throw new IllegalStateException("StubServer is not started");
        return state;
    }

    private static SSLContext sslContext() throws IOException {
        String file = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
        if (file == null) throw new IOException("javax.net.ssl.trustStore is not set (the build sets it)");
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Path fileFor(String host, String path) {
        String root = System.getProperty("stubserver.dir", "target/stubserver");
        Path file = Paths.get(root, "files", host.toLowerCase()).resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(Paths.get(root, "files", host.toLowerCase()).normalize())) {
            throw new IllegalArgumentException("path leaves the host folder: " + path);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange, Object[] state) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, new ArrayList<>(v)));
            ((List<Object[]>) state[0]).add(new Object[] {host, method, query == null ? path : path + "?" + query,
                    Collections.unmodifiableMap(headers), body});

            if (host.equals("api.evtavio.example")) {
                evtavio(exchange, method, path, headers, body);
            } else if (host.endsWith(".uid.example") && "POST".equals(method) && path.equals("/v2/token/client-generate")) {
                uid2ClientGenerate(exchange, body);
            } else if ("GET".equals(method)) {
                Path file = fileFor(host, URLDecoder.decode(path, StandardCharsets.UTF_8));
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, contentType(file), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", ("Not found: " + host + path).getBytes(StandardCharsets.UTF_8));
                }
            } else if ("POST".equals(method)) {
                String data = formField(body, "data");
                if (data == null) {
                    // A bare POST (the bot chat and message-center requests): taken, nothing to answer.
                    send(exchange, 200, "text/plain", new byte[0]);
                    return;
                }
                String reply;
                try {
                    reply = answer(new JSONObject(data), (Map<String, String>) state[1]).toString();
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", ("Bad data: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 405, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The EvtaVio ad server; each call needs an x-api-key (401 without). GET /v2/ads/{id}/redirect-token answers
     * {"redirect_token"}, a digest of the ad id and the key; POST /v2/ads/{id}/events takes a JSON event with an
     * "event_type" (201 {"status":"created"}, 400 otherwise).
     */
    private static void evtavio(HttpExchange exchange, String method, String path, Map<String, List<String>> headers,
            String body) throws IOException {
        List<String> key = headers.get("x-api-key");
        if (key == null || key.get(0).isEmpty()) {
            sendJson(exchange, 401, "{\"message\":\"Missing API key\"}");
            return;
        }
        Matcher call = Pattern.compile("/v2/ads/([^/]+)/(redirect-token|events)").matcher(path);
        if (!call.matches()) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && call.group(2).equals("redirect-token")) {
            sendJson(exchange, 200, "{\"redirect_token\":\"" + sha256Hex(call.group(1) + ":" + key.get(0)) + "\"}");
        } else if ("POST".equals(method) && call.group(2).equals("events")) {
            try {
                new JSONObject(body).getString("event_type");
            } catch (JSONException e) {
                sendJson(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
                return;
            }
            sendJson(exchange, 201, "{\"status\":\"created\"}");
        } else {
            send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    /**
     * The UID2 operator's client-generate: a JSON body with "email_hash" and "subscription_id" gets a new identity,
     * its tokens digests of the request, valid for an hour (refresh: 30 days); else 400 "client_error".
     */
    private static void uid2ClientGenerate(HttpExchange exchange, String body) throws IOException {
        try {
            JSONObject request = new JSONObject(body);
            String seed = request.getString("email_hash") + ":" + request.getString("subscription_id") + ":"
                    + request.optLong("timestamp");
            long now = System.currentTimeMillis();
            JSONObject identity = new JSONObject()
                    .put("advertising_token", sha256Hex("advertising:" + seed))
                    .put("refresh_token", sha256Hex("refresh:" + seed))
                    .put("identity_expires", now + 3_600_000L)
                    .put("refresh_expires", now + 30L * 86_400_000L);
            sendJson(exchange, 200, new JSONObject().put("status", "success").put("body", identity).toString());
        } catch (JSONException e) {
            sendJson(exchange, 400, "{\"status\":\"client_error\",\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The envelope {"s","c","a","d"}: "track" gets the acknowledgment of what arrived, "get" the stored
     * record of its controller, "delete" removes that record, any other action gets its own d back.
     */
    private static JSONObject answer(JSONObject request, Map<String, String> records) throws JSONException {
        String c = request.getString("c");
        String a = request.getString("a");
        JSONObject d = request.optJSONObject("d");
        if (d == null) d = new JSONObject();
        JSONObject out = new JSONObject();
        out.put("s", true);
        out.put("c", c);
        out.put("a", a);
        if (c.equals("track")) {
            out.put("d", trackAck(d));
        } else if (a.equals("get")) {
            String record = records.get(c);
            out.put("d", record == null ? new JSONObject() : new JSONObject(record));
        } else if (a.equals("delete")) {
            records.remove(c);
            out.put("d", new JSONObject());
        } else {
            out.put("d", d);
        }
        return out;
    }

    /**
     * savedCount: the entries in "tr" (each ends in ":^"); trackId: the "tid" sent
     * (the first entry's id); lastSync: the server time in seconds.
     */
    private static JSONObject trackAck(JSONObject d) throws JSONException {
        JSONObject ack = new JSONObject();
        String tr = d.optString("tr", "");
        int saved = 0;
        for (int i = tr.indexOf(":^"); i >= 0; i = tr.indexOf(":^", i + 2)) saved++;
        ack.put("savedCount", saved);
        if (d.has("tid")) {
            String tid = d.getString("tid");
            try {
                ack.put("trackId", Long.parseLong(tid));
            } catch (NumberFormatException e) {
                ack.put("trackId", tid);
            }
        }
        ack.put("lastSync", System.currentTimeMillis() / 1000);
        return ack;
    }

    private static String formField(String body, String name) {
        if (body == null || body.isEmpty()) return null;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
